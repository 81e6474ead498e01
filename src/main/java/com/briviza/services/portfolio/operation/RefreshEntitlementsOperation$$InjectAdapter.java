/*
 * Fills the injected fields of a RefreshEntitlementsOperation. attach() looks up bindings for
 * EntitlementService, LoggingService and the members of the Operation superclass, and
 * getDependencies() reports all three to the linker so they are resolved together. injectMembers()
 * copies each service instance into the object and then passes it to the superclass binding.
 * attach() has to come first, since the bindings are null until it runs.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation> implements MembersInjector<RefreshEntitlementsOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshEntitlementsOperation$$InjectAdapter() {
    // A null provide key means this binding cannot construct the operation. The operation is built
    // with its own public constructor and only then handed to injectMembers().
    super(null, "members/com.briviza.services.portfolio.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.briviza.services.portfolio.logging.LoggingService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshEntitlementsOperation object) {
    object._entitlementService = _entitlementService.get();
    object._loggingService = _loggingService.get();
    // Runs last, so that Operation's own injected members are filled after this class's two
    // fields.
    supertype.injectMembers(object);
  }
}
