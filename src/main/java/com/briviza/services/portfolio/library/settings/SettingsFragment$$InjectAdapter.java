package com.briviza.services.portfolio.library.settings;

import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.push.PushService;
import com.briviza.services.portfolio.utils.AlertUtils;
import com.briviza.services.portfolio.utils.BackdoorUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing a constructor invocation.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements
		MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
	private Binding<SettingsService> _settingsService;
	private Binding<StorageUtils> _storageUtils;
	private Binding<FileUtils> _fileUtils;
	private Binding<BackdoorUtils> _backdoorUtils;
	private Binding<AnalyticsTracker> _analyticsTracker;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<PushService> _pushService;
	private Binding<AlertUtils> _alertUtils;
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<FontUtils> _fontUtils;

	public SettingsFragment$$InjectAdapter() {
		// Provider key, then members key. NOT_SINGLETON makes get() build a new fragment on every
		// call.
		super("com.briviza.services.portfolio.library.settings.SettingsFragment",
				"members/com.briviza.services.portfolio.library.settings.SettingsFragment",
				NOT_SINGLETON, SettingsFragment.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according to {@link Module#injects()}, or
	 * in the case of entry points, immediately on retrieval from {@link ObjectGraph#get(Class)}.
	 */
	@Override
	@SuppressWarnings("unchecked")
	// This is necessary to match up the object types made by the library.
	// These must match what is already declared elsewhere.
	public void attach(Linker linker) {
		// Keys are fully qualified class names as strings, so renaming or moving a service class
		// must be mirrored here. SettingsFragment.class names the requester.
		_settingsService = (Binding<SettingsService>) linker.requestBinding(
				"com.briviza.services.portfolio.configuration.SettingsService", SettingsFragment.class,
				getClass().getClassLoader());
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.StorageUtils",
				SettingsFragment.class, getClass().getClassLoader());
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils",
				SettingsFragment.class, getClass().getClassLoader());
		_backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding(
				"com.briviza.services.portfolio.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
		_analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding(
				"com.briviza.services.portfolio.analytics.AnalyticsTracker", SettingsFragment.class,
				getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils",
				SettingsFragment.class, getClass().getClassLoader());
		_pushService = (Binding<PushService>) linker.requestBinding("com.briviza.services.portfolio.push.PushService",
				SettingsFragment.class, getClass().getClassLoader());
		_alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.AlertUtils",
				SettingsFragment.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
				"com.briviza.services.portfolio.chrome.ChromeCustomization", SettingsFragment.class, getClass()
						.getClassLoader());
		_fontUtils = (Binding<FontUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FontUtils",
				SettingsFragment.class, getClass().getClassLoader());
	}

	/**
	 * Used internally gather a complete list of {@link Binding Bindings} needed to satisfy this binding.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Everything goes into the members set and nothing into getBindings, because the
		// constructor takes no arguments.
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_storageUtils);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_backdoorUtils);
		injectMembersBindings.add(_analyticsTracker);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_pushService);
		injectMembersBindings.add(_alertUtils);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(_fontUtils);
	}

	/**
	 * Invoked by dagger to instantiate and inject an instance at run time.
	 */
	@Override
	public SettingsFragment get() {
		// Create a new object.
		SettingsFragment result = new SettingsFragment();

		// Inject the dependencies into the object.
		injectMembers(result);

		// Return results
		return result;
	}

	/**
	 * Invoked by dagger to inject dependencies into an object.
	 */
	@Override
	public void injectMembers(SettingsFragment object) {
		// Inject services
		object._settingsService = _settingsService.get();
		// Each get() needs attach to have run first, otherwise the binding field is null.
		object._storageUtils = _storageUtils.get();
		object._fileUtils = _fileUtils.get();
		object._backdoorUtils = _backdoorUtils.get();
		object._analyticsTracker = _analyticsTracker.get();
		object._deviceUtils = _deviceUtils.get();
		object._pushService = _pushService.get();
		object._alertUtils = _alertUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
		object._fontUtils = _fontUtils.get();
	}
}
