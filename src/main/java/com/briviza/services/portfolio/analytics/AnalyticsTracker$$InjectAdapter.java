/*
 * Creates AnalyticsTracker instances and fills their five injected fields for the dependency
 * graph. The linker calls attach first, which looks up one binding for each dependency by its
 * class-name key. getDependencies then reports those bindings to the graph. get and injectMembers
 * read each binding and assign the result directly into the tracker's fields.
 */
package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.utils.AlertUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements MembersInjector<AnalyticsTracker>, Provider<AnalyticsTracker> {
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public AnalyticsTracker$$InjectAdapter() {
    // The arguments are the provider key, the members-injection key prefixed with members/, the
    // singleton flag and the requesting class; true marks the binding as a singleton, matching the
    // @Singleton tracker.
    super("com.briviza.services.portfolio.analytics.AnalyticsTracker", "members/com.briviza.services.portfolio.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified dependency class name, so moving or renaming one of these
    // classes means changing its string here. The bindings stay null until this runs, so get and
    // injectMembers must not be called before attach.
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", AnalyticsTracker.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set and none into getBindings, because the tracker is
    // built with its no-argument constructor and receives every dependency through a field.
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public AnalyticsTracker get() {
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsTracker object) {
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
