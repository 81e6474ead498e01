/*
 * Fills the static SignalFactory of CollectionChunks: attach resolves its binding and inject
 * stores the value. inject must run before any CollectionChunks is built, because its field
 * initializers create signals from that factory.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection of the SignalFactory into CollectionChunks.
 *
 */
public final class CollectionChunks$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CollectionChunks._signalFactory = _signalFactory.get();
  }

}
