/*
 * Fills PreflightProjectsAdapter's injected fields from the Dagger 1 graph. attach looks up the
 * four service bindings by key, getDependencies reports them as members-injection dependencies,
 * and injectMembers copies each binding's value into the matching field. Only MembersInjector is
 * implemented, not Provider, so the graph can inject an existing adapter but cannot create one.
 * The adapter is built by its own constructor, which passes itself to the graph.
 */
package com.briviza.services.portfolio.preflightview;

import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to a non injectable constructor {@link PreflightProjectsAdapter}.
 */
public final class PreflightProjectsAdapter$$InjectAdapter extends Binding<PreflightProjectsAdapter>
	implements MembersInjector<PreflightProjectsAdapter>
{
	private Binding<PreferencesService> _preferencesService;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<EntitlementService> _entitlementService;
	
	public PreflightProjectsAdapter$$InjectAdapter() {
		// A null provide key registers no way to construct the adapter, only the members/ key for
		// field injection; false marks it as not a singleton.
		super(null, "members/com.briviza.services.portfolio.preflightview.PreflightProjectsAdapter", false, PreflightProjectsAdapter.class);
	}
	
	@Override
	public void attach(Linker linker) {
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", PreflightProjectsAdapter.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", PreflightProjectsAdapter.class, getClass().getClassLoader());
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_entitlementService);
	}
	
	@Override
	public void injectMembers(PreflightProjectsAdapter object) {
		// attach must have run first; until then every binding field here is null.
		object._preferencesService = _preferencesService.get();
		object._threadUtils = _threadUtils.get();
		object._deviceUtils = _deviceUtils.get();
		object._entitlementService = _entitlementService.get();
	}
}
