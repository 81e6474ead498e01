package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.glide.DpsSafeKeyGenerator;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link PinCollectionBrowsePageOperation}'s members.
 */
public final class PinCollectionBrowsePageOperation$$InjectAdapter extends Binding<PinCollectionBrowsePageOperation> implements MembersInjector<PinCollectionBrowsePageOperation>
{
	private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
	private Binding<PurgeManager> _purgeManager;
	private Binding<FileListDownloadOperation> supertype;

	public PinCollectionBrowsePageOperation$$InjectAdapter()
	{
		super(null, "members/com.briviza.services.portfolio.operation.pinning.PinCollectionBrowsePageOperation", false, PinCollectionBrowsePageOperation.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according to {@link dagger.ObjectGraph#injectStatics()} or when any object with base object requiring
	 * one of these bindings is first injected.
	 */
	@Override
	public void attach(Linker linker)
	{
		_safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("com.briviza.services.portfolio.glide.DpsSafeKeyGenerator",
				PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.briviza.services.portfolio.operation.purge.PurgeManager", PinCollectionBrowsePageOperation.class,
				getClass().getClassLoader());
		supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.FileListDownloadOperation",
				PinCollectionBrowsePageOperation.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used internally to get dependencies at run time according to {@link dagger.ObjectGraph#injectStatics()} or when any object with base object requiring one of these
	 * bindings is first injected.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_safeKeyGenerator);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance, delegating to its base class.
	 */
	@Override
	public void injectMembers(PinCollectionBrowsePageOperation object)
	{
		object._safeKeyGenerator = _safeKeyGenerator.get();
		object._purgeManager = _purgeManager.get();
		supertype.injectMembers(object);
	}

}
