/*
 * Wires RefreshOffersOperation's injected field for Dagger 1. attach asks the linker for the
 * EntitlementService binding and for the members binding of the Operation superclass.
 * getDependencies reports both as members-injection dependencies, and injectMembers fills the
 * field and then hands the object to the superclass binding. The null provide key passed to the
 * constructor means the graph can only inject into an instance built elsewhere, never create one.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshOffersOperation$$InjectAdapter
    extends Binding<RefreshOffersOperation>
    implements MembersInjector<RefreshOffersOperation> {
  /**
   * Resolved in attach; injectMembers calls get on it, so attach must have run before any
   * injection.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RefreshOffersOperation$$InjectAdapter() {
    super(null, "members/com.briviza.services.portfolio.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
    // The trailing false, true mark this as a lookup that need not find injectable members and
    // that may go unused, so a superclass without @Inject fields still links.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.briviza.services.portfolio.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshOffersOperation object) {
    object._entitlementService = _entitlementService.get();
    // Superclass fields are injected after this class's field; without this call, Operation's own
    // injected members would stay unset.
    supertype.injectMembers(object);
  }

}
