/*
 * Lets Dagger fill the @Inject fields of a SharedResourceDownloadOperation built by hand through
 * its many-argument constructor. The linker calls attach first to resolve the PurgeManager binding
 * and the members binding of FileListDownloadOperation. injectMembers then sets _purgeManager and
 * passes the object to that superclass binding, so fields declared on the superclass are filled
 * too.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger Adapter for com.briviza.services.portfolio.operation.download.SharedResourceDownloadOperation.
 */
public final class SharedResourceDownloadOperation$$InjectAdapter extends Binding<SharedResourceDownloadOperation>
	implements MembersInjector<SharedResourceDownloadOperation>
{
	private Binding<PurgeManager>						_purgeManager;
	private Binding<FileListDownloadOperation>			supertype;
	
	public SharedResourceDownloadOperation$$InjectAdapter()
	{
		// The null provide key means this binding only injects members and never creates
		// instances. The false marks it as not a singleton.
		super(null, "members/com.briviza.services.portfolio.operation.download.SharedResourceDownloadOperation", false, SharedResourceDownloadOperation.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Both bindings stay null until the linker calls attach, so injectMembers depends on
		// attach having run first.
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.briviza.services.portfolio.operation.purge.PurgeManager", SharedResourceDownloadOperation.class, getClass().getClassLoader());
		supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.FileListDownloadOperation", SharedResourceDownloadOperation.class, getClass().getClassLoader(), false, true);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(supertype);
	}
	
	@Override
	public void injectMembers(SharedResourceDownloadOperation object)
	{
		object._purgeManager = _purgeManager.get();
		// The superclass members binding runs last and fills the @Inject fields declared on
		// FileListDownloadOperation.
		supertype.injectMembers(object);
	}
}
