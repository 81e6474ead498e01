/*
 * Sets CardTemplate's static _persistenceManager from the Dagger graph: attach resolves the
 * binding and inject copies its value into the static field. inject must run before
 * CardTemplate.getDao is first called, or getDao dereferences a null manager.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@link StaticInjection}. Injects a class' {@link javax.inject.Inject @Injected} static fields.
 */
public final class CardTemplate$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)
        linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager",
        CardTemplate.class,
        getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CardTemplate._persistenceManager = _persistenceManager.get();
  }
}
