/*
 * Dagger binding that supplies BindingsFactory: the constructor registers the provide key, the
 * members key and the class with the Binding base, and get builds each instance with the
 * no-argument constructor.
 */
package com.briviza.services.portfolio.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory> {
  public BindingsFactory$$InjectAdapter() {
    super("com.briviza.services.portfolio.content.overlays.binding.BindingsFactory", "members/com.briviza.services.portfolio.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
  }
  @Override
  public BindingsFactory get() {
    // A new object is made on every call; no instance is cached here.
    BindingsFactory result = new BindingsFactory();
    return result;
  }
}
