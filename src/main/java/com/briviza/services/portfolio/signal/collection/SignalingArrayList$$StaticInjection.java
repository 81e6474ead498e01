/*
 * Fills SignalingArrayList's static SignalFactory field from the Dagger graph: attach asks the
 * linker for the SignalFactory binding, and inject, run after attach, stores that binding's
 * instance. This has to happen before any SignalingArrayList is built, since its signal fields
 * come from the factory.
 */
package com.briviza.services.portfolio.signal.collection;

import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for static members of com.briviza.services.portfolio.signal.collection.SignalingArrayList<E>.
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", SignalingArrayList.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    SignalingArrayList._signalFactory = _signalFactory.get();
  }
}
