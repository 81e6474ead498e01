/*
 * Dagger binding that provides PersistenceUtils; the true argument marks it singleton, and get()
 * just calls the no-argument constructor.
 */
package com.briviza.services.portfolio.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {
  public PersistenceUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.operation.PersistenceUtils", "members/com.briviza.services.portfolio.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override
  public PersistenceUtils get() {
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }
}
