/*
 * Injects the fields of PinCollectionDynamicBannersOperationList inside a Dagger 1 object graph.
 * attach resolves bindings for OperationFactory, SharedResourceUtils and the OperationList
 * superclass members, and getDependencies reports them to the graph. injectMembers assigns the two
 * fields and then hands the object to the superclass binding. attach must run before
 * injectMembers, because the binding fields stay null until it does.
 */
package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This code is generated automatically by Dagger.
 */
public final class PinCollectionDynamicBannersOperationList$$InjectAdapter extends Binding<PinCollectionDynamicBannersOperationList> implements MembersInjector<PinCollectionDynamicBannersOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<OperationList> supertype;

  public PinCollectionDynamicBannersOperationList$$InjectAdapter() {
    // A null provide key registers this only under the "members/" key, so the graph can fill an
    // existing instance but cannot construct one.
    super(null, "members/com.briviza.services.portfolio.operation.pinning.PinCollectionDynamicBannersOperationList", false, PinCollectionDynamicBannersOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.SharedResourceUtils", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.briviza.services.portfolio.operation.OperationList", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionDynamicBannersOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // The superclass's own injected fields are filled after this class's fields, through the
    // members binding of OperationList.
    supertype.injectMembers(object);
  }

}
