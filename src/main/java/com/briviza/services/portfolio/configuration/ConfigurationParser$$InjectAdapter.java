/*
 * Supplies ConfigurationParser instances to the Dagger object graph. get builds one with the
 * no-argument constructor and then runs member injection, which is handed entirely to the
 * BaseXmlParser members binding because this class declares no injected fields of its own. attach
 * has to run before get or injectMembers, because it fills the supertype binding that both of them
 * use.
 */
package com.briviza.services.portfolio.configuration;

import com.briviza.services.portfolio.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ConfigurationParser}, but
 * it also knows how to inject.
 *
 */
public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser> implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigurationParser$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the @Singleton annotation on
    // ConfigurationParser.
    super("com.briviza.services.portfolio.configuration.ConfigurationParser", "members/com.briviza.services.portfolio.configuration.ConfigurationParser", true, ConfigurationParser.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Only the members key of BaseXmlParser is requested, because the parser itself is constructed
    // directly in get rather than obtained from the graph.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.briviza.services.portfolio.utils.BaseXmlParser", ConfigurationParser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The supertype binding goes only into the members-injection set, since get resolves no
    // constructor dependencies.
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationParser get() {
    ConfigurationParser result = new ConfigurationParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationParser object) {
    supertype.injectMembers(object);
  }

}
