package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.configuration.SettingsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SharedResourceUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Ownership of the <SharedResourceUtils> and it's injectable constructor and fields.
 * <li>Dependencies of the injection.
 * <li>Delegation to the superclass binding for inherited members.
 * </ul>
 *
 */
public final class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils> implements Provider<SharedResourceUtils> {
  private Binding<SettingsService> settingsService;

  public SharedResourceUtils$$InjectAdapter() {
    // The keys are the fully qualified class name and its members key. True marks the binding as a
    // singleton, matching @Singleton on the class. Moving or renaming the class means changing
    // these strings.
    super("com.briviza.services.portfolio.utils.SharedResourceUtils", "members/com.briviza.services.portfolio.utils.SharedResourceUtils", true, SharedResourceUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    // SettingsService is looked up by its class name key and must be bound in the graph before
    // get() is called.
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", SharedResourceUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(settingsService);
  }

  @Override
  public SharedResourceUtils get() {
    // Builds through the injecting constructor with the resolved settings service.
    SharedResourceUtils result = new SharedResourceUtils(settingsService.get());
    return result;
  }

}
