/*
 * Builds CQMContext instances for a Dagger object graph and fills their injected fields. attach()
 * asks the Linker for one binding per injected field, plus a members-only binding for the
 * CQMCordovaPlugin superclass. getDependencies() reports all of them as members-injection
 * dependencies. get() runs the no-argument constructor and then calls injectMembers(), which
 * copies each binding's value into the matching package-visible field and then lets the superclass
 * binding fill the inherited fields. The Linker must call attach() before get() or injectMembers()
 * is used, because the binding fields stay null until then.
 */
package com.briviza.services.portfolio.extensibility.context;

import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.extensibility.CQMCordovaPlugin;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.briviza.services.portfolio.extensibility.context.CQMContext} that
 * provides instances and injects their members.
 */
public final class CQMContext$$InjectAdapter extends Binding<CQMContext>
      implements MembersInjector<CQMContext>, Provider<CQMContext> {
  /**
   * Each of these fields starts null and is filled by attach(). injectMembers() reads them, so the
   * Linker must attach this binding before any instance is provided or injected.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntityFactory> _entityFactory;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<PinManager> _pinManager;
  /**
   * Members-only binding for the CQMCordovaPlugin superclass, used to inject the fields that
   * CQMContext inherits.
   */
  private Binding<CQMCordovaPlugin> supertype;

  public CQMContext$$InjectAdapter() {
    // Dagger's Binding constructor takes the provider key, the members key, a singleton flag and
    // the class that requires it. Because the flag is false, each get() builds a new CQMContext.
    super("com.briviza.services.portfolio.extensibility.context.CQMContext", "members/com.briviza.services.portfolio.extensibility.context.CQMContext", false, CQMContext.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", CQMContext.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", CQMContext.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", CQMContext.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", CQMContext.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DatabaseUtils", CQMContext.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", CQMContext.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", CQMContext.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinManager", CQMContext.class, getClass().getClassLoader());
    // The members/ prefix asks only for member injection of the superclass. The false flag waives
    // the requirement that the superclass declare injections of its own.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.briviza.services.portfolio.extensibility.CQMCordovaPlugin", CQMContext.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set because none is a constructor argument: get()
    // calls the no-argument constructor and then assigns fields.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CQMContext get() {
    CQMContext result = new CQMContext();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CQMContext object) {
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._entityFactory = _entityFactory.get();
    object._databaseUtils = _databaseUtils.get();
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._pinManager = _pinManager.get();
    // Runs after this class's own fields are set and fills the members that CQMContext inherits
    // from CQMCordovaPlugin.
    supertype.injectMembers(object);
  }

}
