package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for the entity named {@link com.briviza.services.portfolio.utils.BitmapUtils}.
 *
 * This class should not be referenced by user code! It is exposed for run-time use by Dagger.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {

  public BitmapUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.BitmapUtils", "members/com.briviza.services.portfolio.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override
  public BitmapUtils get() {
    BitmapUtils result = new BitmapUtils();
    return result;
  }

}
