package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members binding for CollectionUpdateCheckOperation. It fills the helper field, then the
 * EntityUpdateCheckOperation members through the supertype binding.
 */
public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation> implements MembersInjector<CollectionUpdateCheckOperation> {
	private Binding<CollectionDependencyHelper> _helper;
	private Binding<EntityUpdateCheckOperation> _entityUpdateCheckOperation;

	public CollectionUpdateCheckOperation$$InjectAdapter() {
		// No provide key is given, so this binding only injects members and never constructs the
		// operation.
		super(null, "members/com.briviza.services.portfolio.operation.update.CollectionUpdateCheckOperation", false, CollectionUpdateCheckOperation.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper", CollectionUpdateCheckOperation.class, getClass().getClassLoader());
		// The supertype is requested under its members key, so fields declared in
		// EntityUpdateCheckOperation get injected too.
		_entityUpdateCheckOperation = (Binding<EntityUpdateCheckOperation>)linker.requestBinding("members/com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation", CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used internally to obtain dependencies for staticInjections
	 * and injected members without using the Dagger {@code ObjectGraph}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_helper);
		injectMembersBindings.add(_entityUpdateCheckOperation);
	}

	/**
	 * Used internally to inject dependencies into members of the
	 * given object.
	 */
	@Override
	public void injectMembers(CollectionUpdateCheckOperation object) {
		// The field is assigned directly, so _helper must stay non-private. The supertype members
		// are injected after it.
		object._helper = _helper.get();
		_entityUpdateCheckOperation.injectMembers(object);
	}

}
