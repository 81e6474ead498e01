/*
 * Dagger binding that supplies SignalFactory through its no-argument constructor; the true flag
 * passed to Binding marks it as a singleton, in line with the @Singleton annotation on the class.
 */
package com.briviza.services.portfolio.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for com.briviza.services.portfolio.signal.SignalFactory.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    super("com.briviza.services.portfolio.signal.SignalFactory", "members/com.briviza.services.portfolio.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override
  public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }

}
