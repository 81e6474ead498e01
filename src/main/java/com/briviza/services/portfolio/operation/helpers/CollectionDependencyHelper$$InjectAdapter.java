/*
 * Dagger binding that builds CollectionDependencyHelper instances and fills their seven injected
 * fields. The linker first calls attach to resolve one binding per field type. getDependencies
 * then reports those bindings so the graph can validate and link them. get or injectMembers later
 * pulls a value from each one. Calls must follow that order, since the binding fields stay null
 * until attach runs.
 */
package com.briviza.services.portfolio.operation.helpers;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionDependencyHelper$$InjectAdapter extends Binding<CollectionDependencyHelper> implements Provider<CollectionDependencyHelper>, MembersInjector<CollectionDependencyHelper> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntitlementHelper> _entitlementHelper;

  public CollectionDependencyHelper$$InjectAdapter() {
    super("com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper", "members/com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified class name, and CollectionDependencyHelper is passed as the
    // requester so that a missing binding is reported against it.
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", CollectionDependencyHelper.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementHelper", CollectionDependencyHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members set and none into the get set, because the
    // constructor takes no arguments and every dependency arrives through field injection.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override
  public CollectionDependencyHelper get() {
    // Builds the helper with the no-argument constructor and then injects its fields, so the
    // returned helper is fully wired before any caller sees it.
    CollectionDependencyHelper result = new CollectionDependencyHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionDependencyHelper object) {
    // Assigns the package-visible fields directly, which needs this adapter to sit in the helper's
    // package; each get resolves through its linked binding, so attach must already have run.
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._entitlementService = _entitlementService.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
