/*
 * Fills the injected fields of an UnpinCollectionOperation through Dagger 1. attach asks the
 * linker for bindings to PurgeManager, PinUtils and the members of the Operation superclass, and
 * getDependencies reports all three as members-injection dependencies. injectMembers then copies
 * the resolved instances into the object's package-private fields and injects the superclass
 * members last. attach must run before injectMembers, because the binding fields stay null until
 * then.
 */
package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.collectionview.pinning.PinUtils;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject members into {@link UnpinCollectionOperation}
 */
public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation> implements MembersInjector<UnpinCollectionOperation>
{
	private Binding<PurgeManager> _purgeManager;
	private Binding<PinUtils> _pinUtils;
	private Binding<Operation> supertype;

	public UnpinCollectionOperation$$InjectAdapter() {
		// Registered only under a members key, with a null provide key and not as a singleton. It
		// therefore injects into an instance built elsewhere with its constructor argument rather
		// than creating one.
		super(null, "members/com.briviza.services.portfolio.operation.pinning.UnpinCollectionOperation", false, UnpinCollectionOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.briviza.services.portfolio.operation.purge.PurgeManager", UnpinCollectionOperation.class, getClass().getClassLoader());
		_pinUtils = (Binding<PinUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinUtils", UnpinCollectionOperation.class, getClass().getClassLoader());
		// The members/ key asks for the Operation superclass's own field injection, which
		// injectMembers chains to after setting this class's fields.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", UnpinCollectionOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_pinUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(UnpinCollectionOperation object) {
		object._purgeManager = _purgeManager.get();
		object._pinUtils = _pinUtils.get();
		supertype.injectMembers(object);
	}

}
