/*
 * Supplies FontUtils to the Dagger graph through its no-argument constructor; with no injected
 * members, it needs no linking or dependency step.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} for constructor-injected types.
 *
 */
public final class FontUtils$$InjectAdapter extends Binding<FontUtils> implements Provider<FontUtils> {

  public FontUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.FontUtils", "members/com.briviza.services.portfolio.utils.FontUtils", true, FontUtils.class);
  }

  /**
   * Returns an injected instance.
   */
  @Override 
  public FontUtils get() {
    // get itself builds a fresh instance on each call, and that instance's font map starts empty.
    FontUtils result = new FontUtils();
    return result;
  }
}
