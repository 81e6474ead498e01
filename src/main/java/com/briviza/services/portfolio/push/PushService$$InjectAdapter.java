/*
 * Lets Dagger create and fill the PushService singleton. attach looks up the five collaborator
 * bindings by key, and getDependencies lists them as field dependencies. get calls the no-argument
 * constructor, then injectMembers assigns each field from its binding. The PushService constructor
 * also asks the application graph to inject it before it reads _settingsService and _networkUtils.
 */
package com.briviza.services.portfolio.push;

import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter that provides and injects the members of {@link PushService}.
 */
public final class PushService$$InjectAdapter extends Binding<PushService> implements MembersInjector<PushService>, Provider<PushService> {
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;

  public PushService$$InjectAdapter() {
    // The true argument marks this binding as a singleton, so every injection point, including
    // both GCM services, shares one instance along with its opt-in and registration state.
    super("com.briviza.services.portfolio.push.PushService", "members/com.briviza.services.portfolio.push.PushService", true, PushService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the collaborator's full class name as a string, so renaming or moving a
    // collaborator needs the matching key changed here.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", PushService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.briviza.services.portfolio.analytics.AnalyticsTracker", PushService.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", PushService.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", PushService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", PushService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding requested in attach is listed here, as field dependencies, since PushService
    // is built through a constructor with no parameters.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public PushService get() {
    PushService result = new PushService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PushService object) {
    // These are plain field writes, which work because the fields are package-private and this
    // adapter is in the same package.
    object._settingsService = _settingsService.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._httpUtils = _httpUtils.get();
  }

}
