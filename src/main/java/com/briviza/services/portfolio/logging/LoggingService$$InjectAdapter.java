/*
 * Lets the dependency graph construct LoggingService and fill its five injected fields. attach
 * must run first: it looks up a binding for each dependency by its fully qualified type name and
 * stores it in a field. getDependencies then reports those five bindings as member-injection
 * dependencies so the graph can link them. get builds the service with its no-argument constructor
 * and passes it to injectMembers, which copies one instance from each binding into the matching
 * package-visible field. If get or injectMembers ran before attach, the binding fields would still
 * be null and the call would throw a NullPointerException.
 */
package com.briviza.services.portfolio.logging;

import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code LoggingService}'s constructor and its members{@code .}
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements MembersInjector<LoggingService>, Provider<LoggingService> {

  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The third argument marks this binding as a singleton, matching the @Singleton annotation on
    // LoggingService. The key prefixed with "members/" identifies the field-injection side of the
    // binding.
    super("com.briviza.services.portfolio.logging.LoggingService", "members/com.briviza.services.portfolio.logging.LoggingService", true, LoggingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", LoggingService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", LoggingService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", LoggingService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.briviza.services.portfolio.analytics.AnalyticsTracker", LoggingService.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", LoggingService.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve the set of all dependencies of the bindings/providers.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is added to getBindings because construction uses the no-argument constructor, and
    // every dependency is injected into a field.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<LoggingService>}.
   */
  @Override
  public LoggingService get() {
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, 
   * satisfying the contract for {@code MembersInjector<LoggingService>}.
   */
  @Override
  public void injectMembers(LoggingService object) {
    // Each binding's get() supplies the instance for that dependency according to that binding's
    // own scope.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
