/*
 * Fills Collection's static PersistenceManager field: attach requests its binding from the Linker,
 * then inject copies the bound instance into the static so that getDao can create the DAO.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Collection$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Collection._persistenceManager = _persistenceManager.get();
  }
}
