/*
 * Injects the seven service fields of an existing DrawerView from the object graph; it never
 * constructs one. attach() must run first and looks up one binding per field by its type key
 * through the Linker. getDependencies() then reports all of them as members-injection
 * dependencies, and injectMembers() copies each binding's current value into the matching field of
 * DrawerView.
 */
package com.briviza.services.portfolio.collectionview.drawer;

import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DrawerView$$InjectAdapter extends Binding<DrawerView> implements MembersInjector<DrawerView> {
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<EntitlementHelper> _entitlementHelper;

  public DrawerView$$InjectAdapter() {
    // The null provide key means this binding only offers members injection for DrawerView, under
    // the members/ key, and false means no single shared instance is kept.
    super(null, "members/com.briviza.services.portfolio.collectionview.drawer.DrawerView", false, com.briviza.services.portfolio.collectionview.drawer.DrawerView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name. DrawerView.class is passed as the requesting
    // class, and this adapter's class loader is used to resolve the target. Each result is an
    // unchecked cast to the field's binding type.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", DrawerView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", DrawerView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", DrawerView.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", DrawerView.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("com.briviza.services.portfolio.auth.AuthenticationModel", DrawerView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", DrawerView.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementHelper", DrawerView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into injectMembersBindings rather than getBindings because their values are
    // assigned to fields after the view exists, not passed to a constructor.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override
  public void injectMembers(DrawerView object) {
    // Each get() reads from a binding resolved in attach(), so injectMembers() must not be called
    // before attach(). Direct assignment needs DrawerView's fields to be visible from this
    // package, and they are.
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._authModel = _authModel.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
