/*
 * Fills the static persistence manager on UnversionedReference: attach first asks the linker for a
 * binding, and inject then copies that binding's value into the static field, so attach must run
 * before inject.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A static field injector.
 */
public final class UnversionedReference$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }
}
