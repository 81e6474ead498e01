/*
 * Dagger members-injection binding for CollectionDownloadManager. attach asks the linker for
 * bindings of the three injected fields and the superclass members binding, and getDependencies
 * reports all four as members-injection dependencies. injectMembers copies each binding's value
 * into the matching field and then delegates to the superclass injector. attach must run before
 * injectMembers, because the binding fields stay null until then.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the annotation processor.
 */
public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager> implements MembersInjector<CollectionDownloadManager> {
	private Binding<OperationFactory> _operationFactory;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<AbstractEntityDownloadManager> supertype;

	public CollectionDownloadManager$$InjectAdapter() {
		// The null provide key with a members/ key makes this binding inject fields of an existing
		// instance rather than construct one, and false marks it as not a singleton.
		super(null, "members/com.briviza.services.portfolio.operation.download.CollectionDownloadManager", false, CollectionDownloadManager.class);
	}

	@Override
	public void attach(Linker linker) {
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", CollectionDownloadManager.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", CollectionDownloadManager.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class, getClass().getClassLoader());
		// The extra false and true flags relax the request for the superclass members binding, so
		// linking does not insist that the superclass has injectable members.
		supertype = (Binding<AbstractEntityDownloadManager>) linker.requestBinding("members/com.briviza.services.portfolio.operation.download.AbstractEntityDownloadManager", CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(CollectionDownloadManager object) {
		object._operationFactory = _operationFactory.get();
		object._threadUtils = _threadUtils.get();
		object._executor = _executor.get();
		// The superclass binding fills fields declared in AbstractEntityDownloadManager, which
		// this adapter does not set itself.
		supertype.injectMembers(object);
	}
}
