/*
 * Dagger binding that creates AnalyticsAppEvents and fills its three injected fields (lifecycle
 * service, tracker, settings). The Linker calls attach first to resolve each dependency by its
 * key, and getDependencies then reports all three as members-injection dependencies. get()
 * constructs the object and then runs injectMembers on it.
 */
package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents> implements Provider<AnalyticsAppEvents>, MembersInjector<AnalyticsAppEvents> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<AnalyticsTracker> _tracker;
  private Binding<SettingsService> _settingsService;

  public AnalyticsAppEvents$$InjectAdapter() {
    // Registers both the provide key and the "members/" key for the class; true marks the binding
    // as a singleton, matching the class's @Singleton.
    super("com.briviza.services.portfolio.analytics.AnalyticsAppEvents", "members/com.briviza.services.portfolio.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    // Must run before get() or injectMembers, because the fields stay null until the Linker has
    // supplied them here.
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.briviza.services.portfolio.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.briviza.services.portfolio.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // None go into getBindings because the injected constructor takes no arguments.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public AnalyticsAppEvents get() {
    AnalyticsAppEvents result = new AnalyticsAppEvents();
    // The constructor has already injected itself through the application graph, since it uses the
    // settings and lifecycle services before returning.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppEvents object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._tracker = _tracker.get();
    object._settingsService = _settingsService.get();
  }
}
