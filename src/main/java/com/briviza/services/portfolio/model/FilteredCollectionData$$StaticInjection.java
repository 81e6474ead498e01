/*
 * Fills the static PersistenceManager field of FilteredCollectionData. attach looks the binding up
 * in the linker, and inject, which must come after it, stores the bound instance that getDao needs
 * to create the DAO.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FilteredCollectionData$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", FilteredCollectionData.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    FilteredCollectionData._persistenceManager = _persistenceManager.get();
  }
}
