/*
 * Supplies StreamFactory to the Dagger graph through its no-argument constructor. No fields are
 * injected, so get only constructs.
 */
package com.briviza.services.portfolio.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    // The true flag registers the binding as a singleton.
    super("com.briviza.services.portfolio.utils.factories.StreamFactory", "members/com.briviza.services.portfolio.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    StreamFactory result    = new StreamFactory();
    return result;
  }

}
