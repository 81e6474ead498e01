/*
 * Supplies ScrollerFactory to the Dagger graph by calling its no-argument constructor. The class
 * has no injected fields, so it needs no attach or dependency step.
 */
package com.briviza.services.portfolio.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
  public ScrollerFactory$$InjectAdapter() {
    // The true flag registers the binding as a singleton.
    super("com.briviza.services.portfolio.utils.factories.ScrollerFactory", "members/com.briviza.services.portfolio.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    ScrollerFactory result    = new ScrollerFactory();
    return result;
  }

}
