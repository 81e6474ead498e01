/*
 * Fills PagedChunk's two static injected fields, the signal factory and the persistence manager.
 * attach resolves both bindings by class-name key, and inject then writes their values into the
 * statics. This must happen before any PagedChunk is constructed, because every instance builds
 * its signal from the static signal factory.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code dagger.internal.StaticInjection} for {@code com.briviza.services.portfolio.model.PagedChunk}.
 */
public final class PagedChunk$$StaticInjection extends StaticInjection {

    private Binding<SignalFactory> _signalFactory;
    private Binding<PersistenceManager> _persistenceManager;

  public PagedChunk$$StaticInjection() {
  }

  @Override
  public void attach(Linker linker) 
  {
      _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", PagedChunk.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
      PagedChunk._signalFactory = _signalFactory.get();
      PagedChunk._persistenceManager = _persistenceManager.get();
  }

}
