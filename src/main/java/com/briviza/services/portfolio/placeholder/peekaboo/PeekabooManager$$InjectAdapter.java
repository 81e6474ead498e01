/*
 * Builds PeekabooManager for Dagger 1. The constructor registers the provide key, the members key,
 * the singleton flag and the required-by class. attach resolves the Context and PreferencesService
 * bindings from the linker. getDependencies reports them for graph validation, and get constructs
 * the manager from them. attach must run before get, or both fields are still null.
 */
package com.briviza.services.portfolio.placeholder.peekaboo;

import android.content.Context;

import com.briviza.services.portfolio.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code PeekabooManager}.
 * InjectAdapter implementation for injection of PeekabooManager with Dagger.
 */
public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {
	private Binding<Context> context;
	private Binding<PreferencesService> preferencesService;

	public PeekabooManager$$InjectAdapter() {
		// Arguments are provide key, members key, singleton flag (true, matching @Singleton) and
		// the class that requires the binding.
		super("com.briviza.services.portfolio.placeholder.peekaboo.PeekabooManager", "members/com.briviza.services.portfolio.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Keys are fully qualified type names; PeekabooManager.class is passed as the class that
		// requests the dependency.
		context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
		preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only the get set is filled, because the manager has no injected fields or methods, just
		// constructor parameters.
		getBindings.add(context);
		getBindings.add(preferencesService);
	}

	@Override
	public PeekabooManager get() {
		// Builds a new instance on every call from the resolved dependencies.
		PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
		return result;
	}
}
