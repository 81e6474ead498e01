/*
 * Dagger binding that builds NetworkUtils through its constructor, which needs a SignalFactory and
 * the Application.
 */
package com.briviza.services.portfolio.utils;

import android.app.Application;

import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@linkplain Binding binding} for the constructor-injected {@link NetworkUtils}.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.NetworkUtils", "members/com.briviza.services.portfolio.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    // attach must run before get; both bindings are looked up by their fully qualified type names.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", NetworkUtils.class, getClass().getClassLoader());
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are constructor arguments, so they go in getBindings, and the members-injection set
    // stays empty.
    getBindings.add(signalFactory);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    // Builds a new NetworkUtils, whose constructor registers activity lifecycle callbacks on the
    // Application.
    NetworkUtils result = new NetworkUtils(signalFactory.get(), app.get());
    return result;
  }
}
