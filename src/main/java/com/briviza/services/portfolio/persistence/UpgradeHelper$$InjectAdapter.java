/*
 * Supplies Dagger with UpgradeHelper instances: attach resolves a binding for each of the seven
 * injected dependencies by type name, getDependencies reports them all as member bindings, and get
 * builds an instance with the no-argument constructor and fills it through injectMembers. attach
 * has to run first; before it every binding field is null and get or injectMembers would throw
 * NullPointerException.
 */
package com.briviza.services.portfolio.persistence;

import com.briviza.services.portfolio.analytics.AnalyticsAppEvents;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.SharedPreferencesFactory;
import com.briviza.services.portfolio.utils.StorageUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter 
extends Binding<UpgradeHelper> 
implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<StorageUtils> _storageUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<AnalyticsAppEvents> _appEvents;

    public UpgradeHelper$$InjectAdapter() {
      // The two keys name the type for construction and for member injection; true marks the
      // binding as a singleton.
      super("com.briviza.services.portfolio.persistence.UpgradeHelper", "members/com.briviza.services.portfolio.persistence.UpgradeHelper", true, UpgradeHelper.class);
    }
    
    @Override
    public void attach(Linker linker) {
      // Each request passes UpgradeHelper.class as the class needing the binding and this class's
      // loader for the dependency type; the cast is unchecked, so a key naming the wrong type
      // fails only when the value is assigned in injectMembers.
      _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
      _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
      _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
      _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
      _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
      _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", UpgradeHelper.class, getClass().getClassLoader());
      _appEvents = (Binding<AnalyticsAppEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.AnalyticsAppEvents", UpgradeHelper.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_sharedPreferencesFactory);
      injectMembersBindings.add(_entitlementService);
      injectMembersBindings.add(_fileUtils);
      injectMembersBindings.add(_backgroundExecutor);
      injectMembersBindings.add(_storageUtils);
      injectMembersBindings.add(_settingsService);
      injectMembersBindings.add(_appEvents);
    }

    @Override
    public UpgradeHelper get() {
      // Each call builds a new object; sharing one instance is left to the singleton flag set in
      // the constructor.
      UpgradeHelper result = new UpgradeHelper();
      injectMembers(result);
      return result;
    }

    @Override
    public void injectMembers(UpgradeHelper object) {
      // Each value comes from its binding's get at injection time, so whether instances are shared
      // depends on how each dependency is bound.
      object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
      object._entitlementService = _entitlementService.get();
      object._fileUtils = _fileUtils.get();
      object._backgroundExecutor = _backgroundExecutor.get();
      object._storageUtils = _storageUtils.get();
      object._settingsService = _settingsService.get();
      object._appEvents = _appEvents.get();
    }
}
