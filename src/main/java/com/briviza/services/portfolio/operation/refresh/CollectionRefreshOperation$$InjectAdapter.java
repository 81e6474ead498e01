/*
 * Dagger members injector for CollectionRefreshOperation. attach resolves the dependency-helper
 * binding and the superclass members binding. getDependencies reports both to the graph, and
 * injectMembers sets the helper field before passing the object to the superclass binding for the
 * inherited fields. attach must run before injectMembers, because both binding fields stay null
 * until then.
 */
package com.briviza.services.portfolio.operation.refresh;

import com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation>
{
	private Binding<CollectionDependencyHelper> _helper;
	private Binding<EntityRefreshOperation> supertype;

	public CollectionRefreshOperation$$InjectAdapter()
	{
		// The provide key is null, so this binding only fills fields of instances built elsewhere;
		// the operation takes a Collection in its constructor.
		super(null, "members/com.briviza.services.portfolio.operation.refresh.CollectionRefreshOperation", false, CollectionRefreshOperation.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper", CollectionRefreshOperation.class, getClass().getClassLoader());
		// The "members/" key asks for EntityRefreshOperation's field-injection binding rather than
		// for a provider of instances.
		supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation", CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_helper);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(CollectionRefreshOperation object)
	{
		object._helper = _helper.get();
		// The subclass field is set first, then the chain continues up through
		// EntityRefreshOperation to Operation.
		supertype.injectMembers(object);
	}
}
