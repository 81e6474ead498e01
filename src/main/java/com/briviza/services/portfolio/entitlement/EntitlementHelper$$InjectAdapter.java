/*
 * Creates and fills EntitlementHelper objects for a Dagger 1 object graph. The linker first calls
 * attach, which looks up one binding for each of the seven injected fields by its fully qualified
 * class name. getDependencies then reports all seven as members-injection dependencies. get uses
 * the no-argument constructor and fills every field through injectMembers. attach must run before
 * get or injectMembers, or the binding fields are still null and any get() call on them throws.
 */
package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EntitlementHelper$$InjectAdapter extends Binding<EntitlementHelper> implements MembersInjector<EntitlementHelper>, Provider<EntitlementHelper> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<PreferencesService> _preferencesService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;

  public EntitlementHelper$$InjectAdapter() {
    // The arguments are the provide key, the members key, the singleton flag (true, matching
    // @Singleton on the helper) and the class that requires the binding.
    super("com.briviza.services.portfolio.entitlement.EntitlementHelper", "members/com.briviza.services.portfolio.entitlement.EntitlementHelper", true, EntitlementHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    // EntitlementHelper.class is passed as the class that asked for the binding, so linking errors
    // can name it.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", EntitlementHelper.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", EntitlementHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", EntitlementHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", EntitlementHelper.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", EntitlementHelper.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", EntitlementHelper.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.briviza.services.portfolio.operation.VersionedEntityMimeTypes", EntitlementHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes to injectMembersBindings and none to getBindings, because the
    // constructor takes no arguments and all values arrive by field injection.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_versionedMimeTypes);
  }

  @Override
  public EntitlementHelper get() {
    // Building the object first and then injecting its fields means a new helper never leaves here
    // with unset fields.
    EntitlementHelper result = new EntitlementHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementHelper object) {
    // The adapter sits in the same package as EntitlementHelper, so it can assign these
    // package-private fields directly.
    object._entitlementService = _entitlementService.get();
    object._networkUtils = _networkUtils.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._preferencesService = _preferencesService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
  }
}
