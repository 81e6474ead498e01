/*
 * Wires eight service dependencies into an already built CollectionChunks for Dagger. attach looks
 * up one binding per field by the field type's fully qualified class name. getDependencies reports
 * those bindings to the linker. injectMembers then copies each binding's value into the matching
 * package-private field of the target. attach must run before either of the other two methods,
 * since each binding field stays null until then. The adapter lives in the package of
 * CollectionChunks so it can write those fields directly.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.ExceptionUtils;
import com.briviza.services.portfolio.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injector for CollectionChunks.
 *
 */
public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks> implements MembersInjector<CollectionChunks> {
  /**
   * The eight binding fields mirror the injected fields of CollectionChunks one to one. A new
   * injected field there needs a field, a request in attach, a dependency entry and an assignment
   * here, or it stays null.
   */
  private Binding<EntityFactory> _entityFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntitlementHelper> _entitlementHelper;

  /**
   * Creates an unlinked binding for Dagger, but which is only
   * used for members injection.
   */
  public CollectionChunks$$InjectAdapter() {
    // The null provide key and the "members/" key make this binding inject members of an existing
    // instance and never create one; false marks it as not a singleton.
    super(null, "members/com.briviza.services.portfolio.model.CollectionChunks", false, CollectionChunks.class);
  }

  /**
   * Requests the bindings of the members of CollectionChunks.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request names CollectionChunks as the requester and loads the bound type through this
    // adapter's class loader.
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", CollectionChunks.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", CollectionChunks.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", CollectionChunks.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", CollectionChunks.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.DatabaseUtils", CollectionChunks.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.ExceptionUtils", CollectionChunks.class, getClass().getClassLoader());
    _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper", CollectionChunks.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementHelper", CollectionChunks.class, getClass().getClassLoader());
  }

  /**
   * Adds the dependencies of this binding for Dagger to resolve.
   *
   * @param getBindings Set of bindings to be provided by Dagger
   * @param injectMembersBindings Set of members injectors to be provided by Dagger
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The bindings go into the members-injection set, so the linker resolves all eight before any
    // injection runs.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(_entitlementHelper);
  }

  /**
   * Injects the required dependencies.
   *
   * @param object The object requiring injection
   */
  @Override public void injectMembers(CollectionChunks object) {
    // Assignment follows field order, so if one get() throws, the fields assigned before it stay
    // set on the target and the rest keep their old values.
    object._entityFactory = _entityFactory.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._databaseUtils = _databaseUtils.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._helper = _helper.get();
    object._entitlementHelper = _entitlementHelper.get();
  }

}
