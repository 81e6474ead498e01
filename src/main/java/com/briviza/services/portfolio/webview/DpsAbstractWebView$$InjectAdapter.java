/*
 * Fills the five @Inject fields of DpsAbstractWebView. attach() asks the Linker for a binding for
 * each dependency by its class-name key, getDependencies() reports them all as members-injection
 * dependencies, and injectMembers() copies each binding's value into the matching field. attach()
 * must run before injectMembers(), because the binding fields start null. The null provide key
 * passed to super means this binding only fills fields of an object built elsewhere and never
 * constructs one.
 */
package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsCordovaWebViewFactory> _dpsCordovaWebViewFactory;

  public DpsAbstractWebView$$InjectAdapter() {
    super(null, "members/com.briviza.services.portfolio.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", DpsAbstractWebView.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", DpsAbstractWebView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", DpsAbstractWebView.class, getClass().getClassLoader());
    _dpsCordovaWebViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("com.briviza.services.portfolio.webview.DpsCordovaWebViewFactory", DpsAbstractWebView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set and none into the get set, because none of them
    // is needed to construct the object.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_dpsCordovaWebViewFactory);
  }

  @Override
  public void injectMembers(DpsAbstractWebView object) {
    // Fields are assigned directly; this works because they are protected and this class shares
    // their package.
    object._signalFactory = _signalFactory.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    object._dpsCordovaWebViewFactory = _dpsCordovaWebViewFactory.get();
  }

}
