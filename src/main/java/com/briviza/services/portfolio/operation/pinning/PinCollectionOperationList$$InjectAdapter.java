/*
 * Injects the fields of PinCollectionOperationList inside a Dagger 1 object graph. attach looks up
 * bindings for OperationFactory, PinUtils, PinManager, DatabaseUtils and the OperationList
 * superclass members. getDependencies reports all five as members-injection dependencies.
 * injectMembers assigns the four fields from their bindings and then delegates the superclass
 * fields to the supertype binding, so attach has to run first.
 */
package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.collectionview.pinning.PinUtils;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This code is generated automatically by Dagger.
 */
public final class PinCollectionOperationList$$InjectAdapter extends Binding<PinCollectionOperationList> implements MembersInjector<PinCollectionOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PinUtils> _pinUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<OperationList> supertype;

  public PinCollectionOperationList$$InjectAdapter() {
    // With no provide key, this binding can only inject an instance that already exists; it never
    // creates one.
    super(null, "members/com.briviza.services.portfolio.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinManager", PinCollectionOperationList.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DatabaseUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    // The "members/" prefix requests the members injector of OperationList rather than a provider
    // of OperationList instances.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.briviza.services.portfolio.operation.OperationList", PinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the get set, since this
    // adapter only injects members and never builds instances.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._pinUtils = _pinUtils.get();
    object._pinManager = _pinManager.get();
    object._databaseUtils = _databaseUtils.get();
    // This call fills the fields declared on OperationList after the subclass's own fields are
    // set.
    supertype.injectMembers(object);
  }

}
