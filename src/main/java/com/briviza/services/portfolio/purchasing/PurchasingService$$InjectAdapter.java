/*
 * Dagger members-injection binding for PurchasingService. attach resolves the two dependency
 * bindings by key through the Linker, getDependencies reports them, and injectMembers copies their
 * instances into the service's package-visible fields.
 */
package com.briviza.services.portfolio.purchasing;

import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger static injector adapter for PurchasingService.
 */
public final class PurchasingService$$InjectAdapter extends Binding<PurchasingService> implements
		MembersInjector<PurchasingService> {
	private Binding<BackgroundExecutor> _executor;
	private Binding<OperationFactory> _operationFactory;

	/**
	 * Constructor
	 */
	public PurchasingService$$InjectAdapter() {
		// Registers only a members key and no provides key, and is not a singleton.
		super(null,
				"members/com.briviza.services.portfolio.purchasing.PurchasingService",
				false, PurchasingService.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker) {
		// Keys are fully qualified class names; PurchasingService is passed as the requester.
		_executor = (Binding<BackgroundExecutor>) linker
				.requestBinding(
						"com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor",
						PurchasingService.class, getClass().getClassLoader());
		_operationFactory = (Binding<OperationFactory>) linker
				.requestBinding(
						"com.briviza.services.portfolio.operation.OperationFactory",
						PurchasingService.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings,
			final Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_executor);
		// Listed only as members-injection dependencies, because only injectMembers uses them.
		injectMembersBindings.add(_operationFactory);
	}

	@Override
	public void injectMembers(final PurchasingService object) {
		// Requires attach to have run first, so that both bindings are set.
		object._executor = _executor.get();
		object._operationFactory = _operationFactory.get();
	}
}
