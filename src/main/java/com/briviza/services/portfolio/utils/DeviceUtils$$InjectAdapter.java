/*
 * Builds and field-injects DeviceUtils instances for the Dagger 1 object graph. The linker first
 * calls attach to resolve the Resources, SettingsService and PreferencesService bindings; get then
 * constructs the object and copies each resolved value into its field through injectMembers.
 */
package com.briviza.services.portfolio.utils;

import android.content.res.Resources;

import com.briviza.services.portfolio.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<Resources> _resources;
  private Binding<SettingsService> _settingsService;

  public DeviceUtils$$InjectAdapter() {
    // The first key serves get, the "members/" key serves injectMembers, and true marks the
    // binding as a singleton, so the graph reuses one instance.
    super("com.briviza.services.portfolio.utils.DeviceUtils", "members/com.briviza.services.portfolio.utils.DeviceUtils", true, DeviceUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    // Must run before get or injectMembers, which dereference these fields and would throw while
    // they are null.
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", DeviceUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go in the members set because they arrive through fields, not constructor
    // arguments, so nothing is added to getBindings.
    injectMembersBindings.add(_resources);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    object._resources = _resources.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
  }
}
