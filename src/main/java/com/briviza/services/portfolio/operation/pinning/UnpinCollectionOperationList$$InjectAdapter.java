/*
 * Fills the injected fields of an UnpinCollectionOperationList through Dagger 1. attach requests
 * bindings for CollectionEvents, PinManager and the members of the OperationList superclass, and
 * getDependencies reports the same three. injectMembers then sets the two package-private fields
 * and chains to the superclass injection. attach has to run first, because until then the binding
 * fields are null and injectMembers would fail.
 */
package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject members into {@link UnpinCollectionOperationList}
 */
public final class UnpinCollectionOperationList$$InjectAdapter extends Binding<UnpinCollectionOperationList> implements MembersInjector<UnpinCollectionOperationList>
{
    private Binding<PinManager> _pinManager;
    private Binding<CollectionEvents> _collectionEvents;
	private Binding<OperationList> supertype;

	public UnpinCollectionOperationList$$InjectAdapter() {
		// Members-only registration: there is no provide key and it is not a singleton, so this
		// adapter injects into a list constructed elsewhere with its collection and flag.
		super(null, "members/com.briviza.services.portfolio.operation.pinning.UnpinCollectionOperationList", false, UnpinCollectionOperationList.class);
	}

	@Override
	public void attach(Linker linker) {
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.CollectionEvents", UnpinCollectionOperationList.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinManager", UnpinCollectionOperationList.class, getClass().getClassLoader());
		// The members/ key fills the OperationList superclass's injected fields as well;
		// injectMembers calls it after setting this class's two fields.
		supertype = (Binding<OperationList>) linker.requestBinding("members/com.briviza.services.portfolio.operation.OperationList", UnpinCollectionOperationList.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_pinManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(UnpinCollectionOperationList object) {
	    object._collectionEvents = _collectionEvents.get();
	    object._pinManager = _pinManager.get();
		supertype.injectMembers(object);
	}

}
