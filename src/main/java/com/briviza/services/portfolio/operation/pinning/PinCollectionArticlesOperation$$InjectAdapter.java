package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.collectionview.pinning.PinUtils;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link PinCollectionArticlesOperation}'s members.
 */
public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation> implements MembersInjector<PinCollectionArticlesOperation>
{
	private Binding<PurgeManager> _purgeManager;
	private Binding<ExceptionUtils> _exceptionUtils;
	private Binding<PinUtils> _pinUtils;
	private Binding<Operation> supertype;

	public PinCollectionArticlesOperation$$InjectAdapter()
	{
		super(null, "members/com.briviza.services.portfolio.operation.pinning.PinCollectionArticlesOperation", false, PinCollectionArticlesOperation.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according to {@link dagger.ObjectGraph#injectStatics()} or when any object with base object
	 * requiring one of these bindings is first injected.
	 */
	@Override
	public void attach(Linker linker)
	{
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.briviza.services.portfolio.operation.purge.PurgeManager", PinCollectionArticlesOperation.class, getClass().getClassLoader());
		_exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.ExceptionUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
		_pinUtils = (Binding<PinUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
		supertype = (Binding<Operation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used internally to get dependencies at run time according to {@link dagger.ObjectGraph#injectStatics()} or when any object with base object requiring one of these
	 * bindings is first injected.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_exceptionUtils);
		injectMembersBindings.add(_pinUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance, delegating to its base class.
	 */
	@Override
	public void injectMembers(PinCollectionArticlesOperation object)
	{
		object._purgeManager = _purgeManager.get();
		object._exceptionUtils = _exceptionUtils.get();
		object._pinUtils = _pinUtils.get();
		supertype.injectMembers(object);
	}

}
