package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * StorageUtils has no fields to inject, so this binding only provides instances: get() calls the
 * no-argument constructor, and true marks it as a singleton.
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {

  public TimeUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.TimeUtils", "members/com.briviza.services.portfolio.utils.TimeUtils", true, TimeUtils.class);
  }

  /**
   * {@inheritDoc}
   *
   * Returns an instance of the injectable
   * type, with its dependencies injected.
   */
  @Override
  public TimeUtils get() {
    TimeUtils result = new TimeUtils();
    return result;
  }
}
