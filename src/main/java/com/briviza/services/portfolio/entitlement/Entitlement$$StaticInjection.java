/*
 * Resolves the PersistenceManager binding at link time and, on inject, stores it in Entitlement's
 * static field, which getDao needs to create the DAO.
 */
package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A static binding representing {@link Entitlement}'s static members.
 */
public final class Entitlement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", com.briviza.services.portfolio.entitlement.Entitlement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // This must run before Entitlement.getDao is first called; otherwise _persistenceManager is
    // still null there.
    com.briviza.services.portfolio.entitlement.Entitlement._persistenceManager = _persistenceManager.get();
  }
}
