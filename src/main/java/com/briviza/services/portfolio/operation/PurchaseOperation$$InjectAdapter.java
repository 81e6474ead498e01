/*
 * Fills the injected fields of a PurchaseOperation. attach() looks up bindings for
 * PurchasingService, EntitlementService and the members of the Operation superclass, and
 * getDependencies() reports all three to the linker. injectMembers() then assigns both service
 * fields and passes the object on to the superclass binding. attach() has to run before
 * injectMembers(), as the three bindings stay null until then.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation> implements MembersInjector<PurchaseOperation> {
  private Binding<PurchasingService> _purchasingService;
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public PurchaseOperation$$InjectAdapter() {
    // A null provide key makes this a members-only binding: it cannot build a PurchaseOperation,
    // whose constructor carries no @Inject, and only fills an existing one.
    super(null, "members/com.briviza.services.portfolio.operation.PurchaseOperation", false, PurchaseOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.briviza.services.portfolio.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", PurchaseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PurchaseOperation object) {
    object._purchasingService = _purchasingService.get();
    object._entitlementService = _entitlementService.get();
    // The superclass binding runs after the two subclass fields are set, so the injected members
    // declared on Operation are filled as well.
    supertype.injectMembers(object);
  }
}
