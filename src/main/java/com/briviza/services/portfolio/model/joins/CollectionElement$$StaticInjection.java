/*
 * Fills CollectionElement's static persistence manager, which getDao dereferences to create its
 * DAO. inject must run after attach and before the first getDao call.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionElement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
	  _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", com.briviza.services.portfolio.model.joins.CollectionElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
	  CollectionElement._persistenceManager = _persistenceManager.get();
  }
}
