/*
 * Members-only Dagger binding for PreflightPublication: attach requests bindings for the entity
 * factory, network executor, settings service and HTTP helper, getDependencies reports all four as
 * members dependencies, and injectMembers copies an instance from each into the target's fields.
 * It implements no Provider, so it fills an existing object rather than building one.
 */
package com.briviza.services.portfolio.model.preflight;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.concurrent.NetworkExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication> implements MembersInjector<PreflightPublication> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<NetworkExecutor> _netExecutor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public PreflightPublication$$InjectAdapter() {
    // A null provide key means the class is reachable only for member injection, not as a type to
    // request; false marks it as not a singleton.
    super(null, "members/com.briviza.services.portfolio.model.preflight.PreflightPublication", false, PreflightPublication.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
    _netExecutor = (Binding<NetworkExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", PreflightPublication.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", PreflightPublication.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_netExecutor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public void injectMembers(PreflightPublication object) {
    // Reads each binding set in attach, so attach must run before any injection.
    object._entityFactory = _entityFactory.get();
    object._netExecutor = _netExecutor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }
}
