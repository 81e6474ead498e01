/*
 * Lets Dagger build PagedChunk objects and fill their eight injected instance fields. attach must
 * run before get or injectMembers. It looks up one binding per dependency through the Linker,
 * keyed by the dependency's fully qualified class name. getDependencies reports those same
 * bindings to the object graph, and injectMembers copies each binding's current value into the
 * matching field of the target. get creates a chunk with the no-argument constructor and then
 * injects it.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.ExceptionUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PagedChunk>} that injects the members of
 * {@code com.briviza.services.portfolio.model.PagedChunk} and provides new instances.
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements MembersInjector<PagedChunk>, Provider<PagedChunk> {

  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<EntityFactory> _entityFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntitlementHelper> _entitlementHelper;

  /**
   * The first key is used when a PagedChunk is provided and the "members/" key when an existing
   * instance is injected; the false flag keeps it unscoped, so each get() returns a new chunk.
   */
  public PagedChunk$$InjectAdapter() {
    super(
      "com.briviza.services.portfolio.model.PagedChunk",
      "members/com.briviza.services.portfolio.model.PagedChunk",
      false,
      PagedChunk.class);
  }

  @Override
  public void attach(Linker linker) 
  {
    // Each string key must equal the fully qualified name of the bound type, because the unchecked
    // cast trusts the linker to return the binding registered under that key; PagedChunk.class is
    // passed as the type that requests it.
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.ExceptionUtils", PagedChunk.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", PagedChunk.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", PagedChunk.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementHelper", PagedChunk.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into the members-injection set and none into getBindings, because the
    // no-argument constructor needs no injected values.
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override
  public PagedChunk get() {
    // The no-argument constructor marks the chunk as persisted and runs before any field is
    // injected, so constructor code cannot use the injected services.
    PagedChunk result = new PagedChunk();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PagedChunk object) {
    // These fields are package-private in PagedChunk, so this assignment only compiles from the
    // same package.
    object._exceptionUtils = _exceptionUtils.get();
    object._entityFactory = _entityFactory.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
    object._entitlementService = _entitlementService.get();
    object._entitlementHelper = _entitlementHelper.get();
  }

}
