/*
 * Dagger binding for PreferencesService, marked singleton by the true flag in its constructor.
 * attach must run before get: it resolves the SharedPreferencesFactory binding, which
 * getDependencies reports so the graph can link and check it. get() then passes that factory's
 * instance to the constructor.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    // The first key is the one other bindings request by, and the second is used for member
    // injection.
    super("com.briviza.services.portfolio.utils.PreferencesService", "members/com.briviza.services.portfolio.utils.PreferencesService", true, com.briviza.services.portfolio.utils.PreferencesService.class);
  }

  @Override
  public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.SharedPreferencesFactory", com.briviza.services.portfolio.utils.PreferencesService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public com.briviza.services.portfolio.utils.PreferencesService get() {
    com.briviza.services.portfolio.utils.PreferencesService result = new com.briviza.services.portfolio.utils.PreferencesService(sharedPreferencesFactory.get());
    return result;
  }
}
