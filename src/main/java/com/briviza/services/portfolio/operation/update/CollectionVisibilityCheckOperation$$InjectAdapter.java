package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members binding for CollectionVisibilityCheckOperation. It has no provide key, so it only
 * fills fields and never constructs the operation.
 */
public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation> implements MembersInjector<CollectionVisibilityCheckOperation> {
	private Binding<EntitlementService> _entitlementService;
	private Binding<EntityUpdateCheckOperation> _entityUpdateCheckOperation;

	public CollectionVisibilityCheckOperation$$InjectAdapter() {
		super(null, "members/com.briviza.services.portfolio.operation.update.CollectionVisibilityCheckOperation", false, CollectionVisibilityCheckOperation.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", CollectionVisibilityCheckOperation.class, getClass().getClassLoader());
		// Members of EntityUpdateCheckOperation are injected through that type's own members
		// binding, keyed by the supertype name.
		_entityUpdateCheckOperation = (Binding<EntityUpdateCheckOperation>)linker.requestBinding("members/com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation", CollectionVisibilityCheckOperation.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used internally to obtain dependencies for staticInjections
	 * and injected members without using the Dagger {@code ObjectGraph}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_entityUpdateCheckOperation);
	}

	/**
	 * Used internally to inject dependencies into members of the
	 * given object.
	 */
	@Override
	public void injectMembers(CollectionVisibilityCheckOperation object) {
		// The package-private field is assigned directly, so _entitlementService must stay
		// non-private. The supertype members are injected after it.
		object._entitlementService = _entitlementService.get();
		_entityUpdateCheckOperation.injectMembers(object);
	}

}
