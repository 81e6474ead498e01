/*
 * Dagger binding for SharedPreferencesFactory with the singleton flag set to true. It has no
 * dependencies to attach, so get() just calls the no-argument constructor and returns the new
 * object.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {
  public SharedPreferencesFactory$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.SharedPreferencesFactory", "members/com.briviza.services.portfolio.utils.SharedPreferencesFactory", true, com.briviza.services.portfolio.utils.SharedPreferencesFactory.class);
  }

  @Override
  public com.briviza.services.portfolio.utils.SharedPreferencesFactory get() {
    com.briviza.services.portfolio.utils.SharedPreferencesFactory result = new com.briviza.services.portfolio.utils.SharedPreferencesFactory();
    return result;
  }
}
