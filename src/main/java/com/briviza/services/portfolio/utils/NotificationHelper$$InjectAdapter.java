/*
 * Dagger binding that provides NotificationHelper through its no-argument constructor. It declares
 * no dependencies, so attach and member injection have nothing to do.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding with no dependencies.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
  public NotificationHelper$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.NotificationHelper", "members/com.briviza.services.portfolio.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    NotificationHelper result = new NotificationHelper();
    return result;
  }
}
