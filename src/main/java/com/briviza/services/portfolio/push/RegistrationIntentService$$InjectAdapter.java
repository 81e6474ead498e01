/*
 * Lets Dagger create and fill RegistrationIntentService. attach resolves its SettingsService and
 * PushService bindings by key, and get calls the no-argument constructor before injectMembers
 * assigns both as fields.
 */
package com.briviza.services.portfolio.push;

import com.briviza.services.portfolio.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter that provides and injects the members of {@link RegistrationIntentService}.
 */
public final class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService> implements MembersInjector<RegistrationIntentService>, Provider<RegistrationIntentService> {
  private Binding<SettingsService> _settingsService;
  private Binding<PushService> _pushService;

  public RegistrationIntentService$$InjectAdapter() {
    // The false argument means each get builds a new service instance, while the PushService it
    // receives is the shared singleton.
    super("com.briviza.services.portfolio.push.RegistrationIntentService", "members/com.briviza.services.portfolio.push.RegistrationIntentService", false, RegistrationIntentService.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", RegistrationIntentService.class, getClass().getClassLoader());
    // The token that RegistrationIntentService stores through setGcmToken therefore lands in the
    // single PushService that the rest of the app reads.
    _pushService = (Binding<PushService>) linker.requestBinding("com.briviza.services.portfolio.push.PushService", RegistrationIntentService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pushService);
  }

  @Override
  public RegistrationIntentService get() {
    RegistrationIntentService result = new RegistrationIntentService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RegistrationIntentService object) {
    // Both fields are assigned directly, which works because they are package-private and this
    // adapter is in the same package.
    object._settingsService = _settingsService.get();
    object._pushService = _pushService.get();
  }

}
