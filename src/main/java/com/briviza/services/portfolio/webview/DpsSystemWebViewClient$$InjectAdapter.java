/*
 * Supplies Dagger members injection for DpsSystemWebViewClient. attach looks up a binding for each
 * of the six injected fields, plus the members binding of SystemWebViewClient. getDependencies
 * reports them to the graph, and injectMembers copies each binding's instance into the matching
 * field before handing the object on to the superclass binding. attach has to run before
 * injectMembers, since the binding fields stay null until then.
 */
package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.ExtensibilityUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * A binding for {@link DpsSystemWebViewClient}'s members.  This adapter is created
 * by members injection so it supports only member injection and cannot be
 * used to create new instances.
 */
public final class DpsSystemWebViewClient$$InjectAdapter extends Binding<DpsSystemWebViewClient>
    implements MembersInjector<DpsSystemWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsPluginJSInterceptor> _dpsPluginJSInterceptor;
  private Binding<ExtensibilityUtils> _extensibilityUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SystemWebViewClient> supertype;

  /**
   * A null provide key with a members key means this binding can inject an existing client but
   * never construct one; false marks it as not a singleton.
   */
  public DpsSystemWebViewClient$$InjectAdapter() {
    super(null, "members/com.briviza.services.portfolio.webview.DpsSystemWebViewClient", false, DpsSystemWebViewClient.class);
  }

  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.SharedResourceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _dpsPluginJSInterceptor = (Binding<DpsPluginJSInterceptor>)linker.requestBinding("com.briviza.services.portfolio.webview.DpsPluginJSInterceptor", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _extensibilityUtils = (Binding<ExtensibilityUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.ExtensibilityUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    // The superclass members binding is requested with two extra flags, the first false, so the
    // request does not demand that SystemWebViewClient itself declare injected members.
    supertype = (Binding<SystemWebViewClient>)linker.requestBinding("members/org.apache.cordova.engine.SystemWebViewClient", DpsSystemWebViewClient.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven are listed as members-injection dependencies so the graph can link and validate
    // them along with this binding.
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_dpsPluginJSInterceptor);
    injectMembersBindings.add(_extensibilityUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsSystemWebViewClient object) {
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._dpsPluginJSInterceptor = _dpsPluginJSInterceptor.get();
    object._extensibilityUtils = _extensibilityUtils.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    // Superclass members are injected last, after this class's own six fields.
    supertype.injectMembers(object);
  }

}
