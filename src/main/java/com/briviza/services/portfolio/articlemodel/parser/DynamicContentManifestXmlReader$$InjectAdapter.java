/*
 * A Dagger binding that hands out DynamicContentManifestXmlReader; get builds one with the
 * no-argument constructor and injects nothing else.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link DynamicContentManifestXmlReader}.
 */
public final class DynamicContentManifestXmlReader$$InjectAdapter extends Binding<DynamicContentManifestXmlReader> implements Provider<DynamicContentManifestXmlReader> {

  public DynamicContentManifestXmlReader$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton on the reader class.
    super("com.briviza.services.portfolio.articlemodel.parser.DynamicContentManifestXmlReader", "members/com.briviza.services.portfolio.articlemodel.parser.DynamicContentManifestXmlReader", true, DynamicContentManifestXmlReader.class);
  }

  @Override
  public DynamicContentManifestXmlReader get() {
    DynamicContentManifestXmlReader result = new DynamicContentManifestXmlReader();
    return result;
  }
}
