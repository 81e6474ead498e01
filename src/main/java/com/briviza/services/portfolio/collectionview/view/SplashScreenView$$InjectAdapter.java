/*
 * Connects a SplashScreenView to the object graph's bindings for its five collaborators and copies
 * the provided instances into the view's fields. The linker first calls attach, which requests one
 * binding per dependency by its fully qualified type key, on behalf of SplashScreenView and
 * through this adapter's class loader. getDependencies then reports those five bindings as
 * members-injection dependencies so the graph can link and check them. injectMembers finally reads
 * each binding and assigns the result to the matching package-private field. attach has to run
 * before the other two methods, because until then every binding field is null.
 */
package com.briviza.services.portfolio.collectionview.view;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView> implements MembersInjector<SplashScreenView> {
	private Binding<ThreadUtils> _threadUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<BackgroundExecutor> _backgroundExecutor;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<ChromeCustomization> _chromeCustomization;

	public SplashScreenView$$InjectAdapter() {
		// A null provide key with a members/ key means this binding only fills fields of an
		// existing instance and never constructs one; false marks it as not a singleton.
		super(null, "members/com.briviza.services.portfolio.collectionview.view.SplashScreenView", false, com.briviza.services.portfolio.collectionview.view.SplashScreenView.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", com.briviza.services.portfolio.collectionview.view.SplashScreenView.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", com.briviza.services.portfolio.collectionview.view.SplashScreenView.class, getClass().getClassLoader());
		_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", com.briviza.services.portfolio.collectionview.view.SplashScreenView.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", com.briviza.services.portfolio.collectionview.view.SplashScreenView.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", com.briviza.services.portfolio.collectionview.view.SplashScreenView.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only the members-injection set is filled, since the view is built by its own constructor
		// rather than through the graph.
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_backgroundExecutor);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_chromeCustomization);
	}

	@Override
	public void injectMembers(SplashScreenView object) {
		// Each get() returns the instance its binding provides at the time of the call.
		object._threadUtils = _threadUtils.get();
		object._settingsService = _settingsService.get();
		object._backgroundExecutor = _backgroundExecutor.get();
		object._deviceUtils = _deviceUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
	}

}
