/*
 * Dagger binding that provides MediaUtils through its no-argument constructor. It has no
 * dependencies, so nothing is linked or member-injected.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding with no dependencies.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {
  public MediaUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.MediaUtils", "members/com.briviza.services.portfolio.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
    MediaUtils result = new MediaUtils();
    return result;
  }
}
