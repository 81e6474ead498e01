package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This code is generated using dagger's (http://square.github.io/dagger/) annotation processor and
 * used to @InjectStatic in dagger.
 */
public final class DpsActivity$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", DpsActivity.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // This sets the field shared by all DpsActivity instances. It must run before the first
    // DpsActivity constructor, which reads it.
    DpsActivity._signalFactory = _signalFactory.get();
  }

}
