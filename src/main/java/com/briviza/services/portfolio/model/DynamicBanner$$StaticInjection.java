/*
 * Fills DynamicBanner's static PersistenceManager field: attach resolves the binding from the
 * linker, and inject, which must follow it, stores the provided instance that DynamicBanner.getDao
 * later uses to create its DAO.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DynamicBanner$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", DynamicBanner.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    DynamicBanner._persistenceManager = _persistenceManager.get();
  }
}
