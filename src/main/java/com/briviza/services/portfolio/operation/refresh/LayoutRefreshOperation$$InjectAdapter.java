/*
 * Dagger members injector for LayoutRefreshOperation. attach resolves the entity factory, the
 * background executor and the EntityRefreshOperation members binding. injectMembers sets the two
 * subclass fields, then delegates so the inherited fields, and through them Operation's fields,
 * are filled as well.
 */
package com.briviza.services.portfolio.operation.refresh;

import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation>
{
	private Binding<EntityFactory> _entityFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<EntityRefreshOperation> supertype;

	public LayoutRefreshOperation$$InjectAdapter()
	{
		super(null, "members/com.briviza.services.portfolio.operation.refresh.LayoutRefreshOperation", false, LayoutRefreshOperation.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", LayoutRefreshOperation.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", LayoutRefreshOperation.class, getClass().getClassLoader());
		// Requested as a members binding so the EntityRefreshOperation adapter can inject the
		// inherited fields of this same object.
		supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation", LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(LayoutRefreshOperation object)
	{
		// LayoutRefreshOperation declares its own _entityFactory, which hides the base one; this
		// line sets the subclass field, and the supertype call sets the base field.
		object._entityFactory = _entityFactory.get();
		object._executor = _executor.get();
		supertype.injectMembers(object);
	}
}
