/*
 * Supplies LocalSettingsReader through constructor injection. attach resolves the Context binding,
 * getDependencies lists it among the dependencies needed by get, and get passes its instance to
 * the constructor. There is no members-injection step, because the class has no injected fields.
 */
package com.briviza.services.portfolio.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link LocalSettingsReader}.
 *
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("com.briviza.services.portfolio.configuration.LocalSettingsReader", "members/com.briviza.services.portfolio.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context goes into getBindings rather than the members set, because it is a constructor
    // argument.
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }

}
