/*
 * Fills SharedResource's two static @Inject fields from Dagger's graph. attach asks the linker for
 * the SignalFactory and PersistenceManager bindings by class name, and inject then assigns their
 * values to those fields, so inject must follow attach. It must also run before any SharedResource
 * is constructed, because each instance's field initializer calls _signalFactory.createSignal().
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", SharedResource.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", SharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    SharedResource._signalFactory = _signalFactory.get();
    SharedResource._persistenceManager = _persistenceManager.get();
  }
}
