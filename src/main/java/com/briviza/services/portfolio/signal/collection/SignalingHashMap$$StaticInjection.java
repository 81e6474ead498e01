/*
 * Fills SignalingHashMap's static SignalFactory field from the Dagger graph: attach asks the
 * linker for the SignalFactory binding, and inject, run after attach, stores its instance. This
 * must precede building any SignalingHashMap, because its signal fields are initialized from that
 * factory.
 */
package com.briviza.services.portfolio.signal.collection;

import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for static members of com.briviza.services.portfolio.signal.collection.SignalingHashMap<K, V>.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", SignalingHashMap.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
