/*
 * Supplies and injects PreflightProjectsFragment through the Dagger 1 runtime. attach resolves the
 * ThreadUtils and PreflightModel bindings by key, getDependencies lists them for graph validation,
 * and injectMembers copies their values into the fragment's fields. get creates the fragment with
 * its no-argument constructor and injects it right away, so a fragment obtained from the graph
 * arrives with its fields already set.
 */
package com.briviza.services.portfolio.preflightview;

import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to the annotated constructor {@link PreflightProjectsFragment}.
 */
public final class PreflightProjectsFragment$$InjectAdapter extends Binding<PreflightProjectsFragment>
	implements MembersInjector<PreflightProjectsFragment>, Provider<PreflightProjectsFragment>
{
	private Binding<ThreadUtils> _threadUtils;
	private Binding<PreflightModel> _preflightModel;
	
	public PreflightProjectsFragment$$InjectAdapter() {
		// Both a provide key and a members/ key are registered, so the graph can create fragments
		// as well as inject existing ones; false means each get returns a new instance.
		super("com.briviza.services.portfolio.preflightview.PreflightProjectsFragment", "members/com.briviza.services.portfolio.preflightview.PreflightProjectsFragment", false, PreflightProjectsFragment.class);
	}
	
	@Override
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", PreflightProjectsFragment.class, getClass().getClassLoader());
		_preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.briviza.services.portfolio.preflightview.PreflightModel", PreflightProjectsFragment.class, getClass().getClassLoader());
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_preflightModel);
	}
	
	@Override
	public PreflightProjectsFragment get() {
		PreflightProjectsFragment result = new PreflightProjectsFragment();
		injectMembers(result);
		return result;
	}
	
	@Override
	public void injectMembers(PreflightProjectsFragment object) {
		object._threadUtils = _threadUtils.get();
		object._preflightModel = _preflightModel.get();
	}
}
