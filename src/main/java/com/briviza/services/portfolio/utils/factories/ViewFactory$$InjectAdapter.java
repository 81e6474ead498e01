/*
 * Resolves the ten collaborators ViewFactory needs and copies them into its package-visible
 * fields. The linker calls attach first, which looks up each binding by its fully qualified type
 * key. getDependencies then reports all ten as members-injection dependencies so the graph can
 * link them, and get builds a ViewFactory and fills it through injectMembers. Both get and
 * injectMembers read the Binding fields that attach sets, so they fail with a null reference if
 * attach has not run.
 */
package com.briviza.services.portfolio.utils.factories;

import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts both as the provider of new ViewFactory instances and as the injector for instances created
 * elsewhere.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements MembersInjector<ViewFactory>, Provider<ViewFactory> {
  /**
   * Each Binding field below holds the resolved source for the ViewFactory field of the same name,
   * and all of them are null until attach runs.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<PinManager> _pinManager;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<PurchasingService> _purchasingService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  public ViewFactory$$InjectAdapter() {
    // The true flag registers the binding as a singleton, and the members key lets the same
    // adapter serve field injection.
    super("com.briviza.services.portfolio.utils.factories.ViewFactory", "members/com.briviza.services.portfolio.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the collaborator's fully qualified type name. It is requested on behalf of
    // ViewFactory and loaded with this adapter's class loader, and the result is cast without a
    // check, which is why the warning is suppressed.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", ViewFactory.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("com.briviza.services.portfolio.auth.AuthenticationModel", ViewFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", ViewFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", ViewFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", ViewFactory.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinManager", ViewFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.CollectionEvents", ViewFactory.class, getClass().getClassLoader());
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.briviza.services.portfolio.purchasing.PurchasingService", ViewFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", ViewFactory.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", ViewFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the second set is filled because ViewFactory takes nothing through its constructor, so
    // every collaborator arrives by field injection.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
  }

  @Override
  public ViewFactory get() {
    // The constructor takes no arguments, so all ten fields stay null until injectMembers runs on
    // the next line.
    ViewFactory result    = new ViewFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewFactory object) {
    // Each field is filled from the get of its resolved binding. This writes directly to fields
    // that have no access modifier, so those fields must stay visible within the package for this
    // code to compile.
    object._entitlementService = _entitlementService.get();
    object._authModel = _authModel.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._pinManager = _pinManager.get();
    object._collectionEvents = _collectionEvents.get();
    object._purchasingService = _purchasingService.get();
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
  }

}
