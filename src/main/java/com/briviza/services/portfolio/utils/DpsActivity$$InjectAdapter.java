/*
 * Dagger binding that fills DpsActivity's purchasing service field. attach resolves the
 * PurchasingService binding through the linker, getDependencies reports it as a members-injection
 * dependency, and injectMembers assigns its current value to the field. It only injects into an
 * existing activity and never constructs one.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This code is generated using dagger's (http://square.github.io/dagger/) annotation processor and
 * used to @InjectMembers in dagger.
 */
public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity> implements MembersInjector<DpsActivity> {
  private Binding<PurchasingService> _purchasingService;

  public DpsActivity$$InjectAdapter() {
    // A null provide key means this binding cannot supply DpsActivity instances; it can only
    // inject into them.
    super(null, "members/com.briviza.services.portfolio.utils.DpsActivity", false, DpsActivity.class);
  }

  @Override public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.briviza.services.portfolio.purchasing.PurchasingService", DpsActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
  }

  @Override public void injectMembers(DpsActivity object) {
    object._purchasingService = _purchasingService.get();
  }

}
