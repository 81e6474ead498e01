/*
 * Dagger binding that supplies ManifestJsonParser instances. attach looks up the JsonFactory
 * binding by its class-name key, and getDependencies reports it as a members-injection dependency.
 * get constructs a parser and then sets its _jsonFactory field through injectMembers. attach must
 * run before get or injectMembers, because both read the binding it stores.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser> implements MembersInjector<ManifestJsonParser>, Provider<ManifestJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ManifestJsonParser$$InjectAdapter() {
    // The true flag marks the binding as a singleton, in line with the class's @Singleton
    // annotation.
    super("com.briviza.services.portfolio.articlemodel.parser.ManifestJsonParser", "members/com.briviza.services.portfolio.articlemodel.parser.ManifestJsonParser", true, ManifestJsonParser.class);
  }

  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>)linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ManifestJsonParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }

  @Override
  public ManifestJsonParser get() {
    ManifestJsonParser result = new ManifestJsonParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ManifestJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
