/*
 * Dagger binding for AmasParser using field injection. attach resolves the JSON factory and entity
 * factory bindings by their keys, and getDependencies reports them as members-injection
 * dependencies. get builds the parser with its empty constructor, then injectMembers assigns both
 * fields. Linking must finish before get is called, because both binding fields start out null.
 * The true flag given to the base constructor marks the binding as a singleton.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.briviza.services.portfolio.utils.AmasParser}.
 *
 */
public final class AmasParser$$InjectAdapter extends Binding<AmasParser> implements MembersInjector<AmasParser>, Provider<AmasParser> {
  private Binding<JsonFactory> _jsonFactory;
  private Binding<EntityFactory> _entityFactory;

  public AmasParser$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.AmasParser", "members/com.briviza.services.portfolio.utils.AmasParser", true, AmasParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies found in {@link #getDependencies}.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", AmasParser.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", AmasParser.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather the dependencies of the bindings/providers in
   * the dependency graph
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
    injectMembersBindings.add(_entityFactory);
  }

  @Override
  public AmasParser get() {
    AmasParser result = new AmasParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AmasParser object) {
    // Direct assignment relies on the target fields being package-private and in the same package
    // as this adapter.
    object._jsonFactory = _jsonFactory.get();
    object._entityFactory = _entityFactory.get();
  }

}
