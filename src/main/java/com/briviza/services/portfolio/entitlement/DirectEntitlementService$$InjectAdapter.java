/*
 * Wires DirectEntitlementService through Dagger. At link time, attach requests one binding for
 * each of the service's five injected fields. getDependencies reports those bindings as
 * members-injection dependencies. get() constructs the service and fills its package-visible
 * fields from them. attach must run before get or injectMembers, because the binding fields are
 * null until then.
 */
package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing the {@code @Inject}-annotated constructor for
 * {@link DirectEntitlementService}.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements MembersInjector<DirectEntitlementService>, Provider<DirectEntitlementService> {
  /**
   * Each field holds the binding resolved in attach for the service field of the same name; all
   * stay null until attach has run.
   */
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DirectEntitlementParser> _xmlParser;
  private Binding<AnalyticsTracker> _analyticsTracker;

  public DirectEntitlementService$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching the @Singleton annotation on
    // DirectEntitlementService, so the injector hands out one shared instance.
    super("com.briviza.services.portfolio.entitlement.DirectEntitlementService", "members/com.briviza.services.portfolio.entitlement.DirectEntitlementService", true, com.briviza.services.portfolio.entitlement.DirectEntitlementService.class);
  }

  /**
   * Used to obtain dependencies at link time.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names with no qualifier. The service class is passed as the
    // requester, together with this adapter's class loader.
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", com.briviza.services.portfolio.entitlement.DirectEntitlementService.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", com.briviza.services.portfolio.entitlement.DirectEntitlementService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", com.briviza.services.portfolio.entitlement.DirectEntitlementService.class, getClass().getClassLoader());
    _xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("com.briviza.services.portfolio.entitlement.DirectEntitlementParser", com.briviza.services.portfolio.entitlement.DirectEntitlementService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.briviza.services.portfolio.analytics.AnalyticsTracker", com.briviza.services.portfolio.entitlement.DirectEntitlementService.class, getClass().getClassLoader());
  }

  /**
   * Adds the other bindings that this adapter requires.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set rather than getBindings, because the service's
    // constructor takes no arguments and receives them only through fields.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_xmlParser);
    injectMembersBindings.add(_analyticsTracker);
  }

  /**
   * Returns a fully injected instance of {@link DirectEntitlementService}.
   */
  @Override
  public DirectEntitlementService get() {
    // The no-argument constructor leaves every injected field null, so injectMembers has to run
    // before the instance is handed out.
    com.briviza.services.portfolio.entitlement.DirectEntitlementService result = new com.briviza.services.portfolio.entitlement.DirectEntitlementService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into {@code object}.
   */
  @Override
  public void injectMembers(com.briviza.services.portfolio.entitlement.DirectEntitlementService object) {
    // Each binding's get() supplies the value; for the singleton-scoped DirectEntitlementParser
    // every service receives the same parser instance.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._xmlParser = _xmlParser.get();
    object._analyticsTracker = _analyticsTracker.get();
  }

}
