/*
 * Dagger binding that supplies ManifestJsonReader instances. attach requests the
 * ManifestJsonParser binding by its class-name key, and getDependencies lists it for members
 * injection. get builds a reader and then sets its _manifestJsonParser field through
 * injectMembers. attach must run first, since get and injectMembers read the stored binding.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader> implements MembersInjector<ManifestJsonReader>, Provider<ManifestJsonReader> {
  private Binding<ManifestJsonParser> _manifestJsonParser;

  public ManifestJsonReader$$InjectAdapter() {
    // The true flag marks the binding as a singleton, in line with the @Singleton annotation on
    // ManifestJsonReader.
    super("com.briviza.services.portfolio.articlemodel.parser.ManifestJsonReader", "members/com.briviza.services.portfolio.articlemodel.parser.ManifestJsonReader", true, ManifestJsonReader.class);
  }

  @Override
  public void attach(Linker linker) {
    _manifestJsonParser = (Binding<ManifestJsonParser>)linker.requestBinding("com.briviza.services.portfolio.articlemodel.parser.ManifestJsonParser", ManifestJsonReader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_manifestJsonParser);
  }

  @Override
  public ManifestJsonReader get() {
    ManifestJsonReader result = new ManifestJsonReader();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ManifestJsonReader object) {
    object._manifestJsonParser = _manifestJsonParser.get();
  }
}
