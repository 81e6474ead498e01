/*
 * Builds and field-injects the EntityFactory singleton for Dagger 1. attach() looks up one binding
 * for each of the four dependencies. getDependencies() reports them all as member-injection
 * dependencies. get() runs the no-argument constructor and then injectMembers(), which copies each
 * binding's current value into the matching package-private field of the factory.
 */
package com.briviza.services.portfolio.model.factory;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acting as both Provider and MembersInjector lets the graph either create a new EntityFactory or
 * fill fields on one it already has.
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory> implements MembersInjector<EntityFactory>, Provider<EntityFactory> {
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<HttpUtils> _httpUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<SettingsService> _settingsService;

  public EntityFactory$$InjectAdapter() {
    // The first key is the provide key and the second the members key; the true flag marks the
    // binding as singleton, matching @Singleton on EntityFactory.
    super("com.briviza.services.portfolio.model.factory.EntityFactory", "members/com.briviza.services.portfolio.model.factory.EntityFactory", true, EntityFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // EntityFactory is passed as the requiring class so the linker can name it if a binding cannot
    // be resolved.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", EntityFactory.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", EntityFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", EntityFactory.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", EntityFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because the constructor takes no arguments; every dependency
    // arrives through field injection.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public EntityFactory get() {
    EntityFactory result = new EntityFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntityFactory object) {
    // Direct field writes only compile because this adapter is in the same package as
    // EntityFactory and its fields are package-private.
    object._applicationGraph = _applicationGraph.get();
    object._operationFactory = _operationFactory.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }
}
