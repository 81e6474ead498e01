/*
 * Dagger static injection that sets the static Layout._persistenceManager. attach requests the
 * PersistenceManager binding and inject stores its value, so Layout.getDao can build its DAO only
 * after inject has run.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Layout$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager",Layout.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Layout._persistenceManager = _persistenceManager.get();
  }
}
