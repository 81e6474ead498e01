/*
 * Wires dependencies into PreflightProfileActivity through the Dagger 1 runtime. attach resolves
 * bindings by key from the Linker, and getDependencies reports them for graph validation.
 * injectMembers copies their values into the activity's fields, then hands the object to the
 * DpsActivity members binding so the parent's fields are filled too. attach must run before get or
 * injectMembers, because the binding fields stay null until then. get builds the activity with its
 * no-argument constructor and then injects it.
 */
package com.briviza.services.portfolio.preflightview;

import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to the annotated constructor {@link PreflightProfileActivity}.
 */
public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity>
	implements MembersInjector<PreflightProfileActivity>, Provider<PreflightProfileActivity>
{
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<PinManager> _pinManager;
	private Binding<DpsActivity> _supertypeBinding;
	
	public PreflightProfileActivity$$InjectAdapter() {
		// The first key lets the graph provide whole instances, while the members/ key serves
		// field injection only; false marks the binding as not a singleton, so each get call makes
		// a new activity.
		super("com.briviza.services.portfolio.preflightview.PreflightProfileActivity", "members/com.briviza.services.portfolio.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
	}
	
	@Override
	public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
		_pinManager = (Binding<PinManager>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
		// The members/ key asks only for DpsActivity's field injection, not for a way to construct
		// one.
		_supertypeBinding = (Binding<DpsActivity>) linker.requestBinding("members/com.briviza.services.portfolio.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_pinManager);
		injectMembersBindings.add(_supertypeBinding);
	}
	
	@Override
	public PreflightProfileActivity get() {
		PreflightProfileActivity result = new PreflightProfileActivity();
		injectMembers(result);
		return result;
	}
	
	@Override
	public void injectMembers(PreflightProfileActivity object) {
		object._deviceUtils = _deviceUtils.get();
		object._pinManager = _pinManager.get();
		_supertypeBinding.injectMembers(object);
	}
}
