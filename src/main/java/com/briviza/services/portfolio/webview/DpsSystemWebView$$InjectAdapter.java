/*
 * Dagger 1 members-injection adapter for DpsSystemWebView, which fills that view's seven injected
 * fields. attach asks the Linker for one binding per field by its type's key, and one members
 * binding for the SystemWebView superclass. getDependencies reports all eight as members-injection
 * dependencies. injectMembers then reads each field's value from its binding and hands the object
 * to the superclass binding. attach must run before getDependencies or injectMembers, because
 * until then every binding field is null.
 */
package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

/**
 * Acts both as the binding for DpsSystemWebView's members and as the injector that writes them, so
 * it never constructs the view itself.
 */
public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView> implements MembersInjector<DpsSystemWebView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<DpsGestureDetector> _centralGestureDetector;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<SystemWebView> supertype;

  public DpsSystemWebView$$InjectAdapter() {
    // Registers only a members key, with no provide key and not as a singleton, so this adapter
    // can inject an existing view but cannot supply one.
    super(null, "members/com.briviza.services.portfolio.webview.DpsSystemWebView", false, DpsSystemWebView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the field type's fully qualified name, resolved with this adapter's class loader
    // and recorded as required by DpsSystemWebView for error reporting.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", DpsSystemWebView.class, getClass().getClassLoader());
    _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector", DpsSystemWebView.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", DpsSystemWebView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", DpsSystemWebView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", DpsSystemWebView.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.briviza.services.portfolio.web.WebViewUtils", DpsSystemWebView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", DpsSystemWebView.class, getClass().getClassLoader());
    // Uses the "members/" key to ask for the superclass's injector rather than a provider, with
    // the extra flags allowing a superclass that has no injections of its own.
    supertype = (Binding<SystemWebView>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebView", DpsSystemWebView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into the get set, because this binding
    // is only used to inject fields, never to build instances.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsSystemWebView object) {
    // Each get() returns whatever its own binding supplies, either a fresh or a shared instance
    // depending on how that type is bound.
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    object._webViewUtils = _webViewUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    // Superclass members are injected last, after the subclass fields are set.
    supertype.injectMembers(object);
  }

}
