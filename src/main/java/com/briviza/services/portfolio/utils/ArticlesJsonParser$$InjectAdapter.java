package com.briviza.services.portfolio.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for the entity named {@link com.briviza.services.portfolio.utils.ArticlesJsonParser}.
 *
 * This class should not be referenced by user code! It is exposed for run-time use by Dagger.
 */
public final class ArticlesJsonParser$$InjectAdapter extends Binding<ArticlesJsonParser> implements MembersInjector<ArticlesJsonParser>, Provider<ArticlesJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ArticlesJsonParser$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.ArticlesJsonParser", "members/com.briviza.services.portfolio.utils.ArticlesJsonParser", true, ArticlesJsonParser.class);
  }

  /**
   * Links the {@link Binding} to their dependencies, typically to be bound in a {@link dagger.Module}
   *
   * @param linker used to link bindings to javac compilation {@link javax.lang.model.element.Element}'s.
   */
  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ArticlesJsonParser.class, getClass().getClassLoader());
  }

  /**
   * Add this {@link Binding}'s dependencies to {@code injectMembersBindings}
   *
   * @param getBindings Currently unused. Provided for completeness.
   * @param injectMembersBindings provided by the {@link dagger.ObjectGraph} to satify this {@link Binding}'s dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }

  @Override
  public ArticlesJsonParser get() {
    ArticlesJsonParser result = new ArticlesJsonParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticlesJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }

}
