/*
 * Wires ConfigurationService into the Dagger graph. attach looks up bindings for the parser, the
 * shared-preferences factory and the HTTP helper, and getDependencies reports all three as members
 * dependencies. get builds the service with its no-argument constructor, and injectMembers then
 * assigns each field from its binding. Because the adapter writes the service's package-private
 * fields directly, it must stay in the same package, and the field names must match. attach has to
 * run before get or injectMembers.
 */
package com.briviza.services.portfolio.configuration;

import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ConfigurationService}.
 *
 */
public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  public ConfigurationService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so the graph keeps one shared service
    // instance.
    super("com.briviza.services.portfolio.configuration.ConfigurationService", "members/com.briviza.services.portfolio.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are looked up by fully qualified class name, so moving or renaming any of these
    // classes breaks the lookup.
    _configParser = (Binding<ConfigurationParser>)linker.requestBinding("com.briviza.services.portfolio.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.briviza.services.portfolio.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three dependencies go into the members set because they are field-injected rather than
    // passed as constructor arguments.
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationService object) {
    // Each field receives its binding's instance. Since ConfigurationParser is a singleton, every
    // service shares the same parser.
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }

}
