/*
 * Dagger 1 binding that builds WebViewAuthenticationFragment instances and fills their eight
 * injected fields. The linker first calls attach to look up one binding per dependency by its
 * fully qualified key, then calls getDependencies to learn them. Only after that may get or
 * injectMembers be called; before attach the binding fields are null and injection would throw
 * NullPointerException. get creates the fragment with its no-argument constructor and then
 * delegates to injectMembers.
 */
package com.briviza.services.portfolio.auth;

import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class representing the compile-time generated class that ease the injection process.
 *
 */
public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment> implements Provider<WebViewAuthenticationFragment>, MembersInjector<WebViewAuthenticationFragment> {
  /**
   * Each field holds the linked binding for one injected dependency; all eight are set together in
   * attach and read in injectMembers.
   */
  private Binding<EntitlementService> _entitlementService; 
  private Binding<DeviceUtils> _deviceUtils; 
  private Binding<AnalyticsTracker> _analyticsTracker; 
  private Binding<WebViewUtils> _webViewUtils; 
  private Binding<BackgroundExecutor> _executor; 
  private Binding<HttpUtils> _httpUtils; 
  private Binding<ChromeCustomization> _chromeCustomization; 
  private Binding<FontUtils> _fontUtils; 

  public WebViewAuthenticationFragment$$InjectAdapter() {
    // The first key lets the fragment be provided, the second, prefixed with members/, lets an
    // existing instance be injected; false marks the binding as not a singleton, so each get
    // builds a new fragment, and the class is recorded as the one that requires it.
    super("com.briviza.services.portfolio.auth.WebViewAuthenticationFragment", "members/com.briviza.services.portfolio.auth.WebViewAuthenticationFragment", false, WebViewAuthenticationFragment.class);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key must match the dependency's fully qualified class name; the requiring class and
    // this adapter's class loader tell the linker who asked and where to load a matching adapter
    // from.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.briviza.services.portfolio.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.briviza.services.portfolio.web.WebViewUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FontUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into the members set and none into getBindings, because the fragment is built
    // with a no-argument constructor and only its fields need these dependencies.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  /**
   * {@inheritDoc}
   *
   * @returns the fully-initialized object.
   */
  @Override
  public WebViewAuthenticationFragment get() {
    // Construction and field injection are two steps: the fragment is created first, then its
    // fields are assigned by injectMembers before it is returned.
    WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void injectMembers(WebViewAuthenticationFragment object) {
    // Writes straight to the fragment's package-private fields, which is why this adapter sits in
    // the same package as the fragment.
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._webViewUtils = _webViewUtils.get();
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }

}
