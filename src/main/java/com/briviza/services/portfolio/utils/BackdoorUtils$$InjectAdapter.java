package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for the entity named {@link com.briviza.services.portfolio.utils.BackdoorUtils}.
 *
 * This class should not be referenced by user code! It is exposed for run-time use by Dagger.
 */
public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils> implements Provider<BackdoorUtils> {

  public BackdoorUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.BackdoorUtils", "members/com.briviza.services.portfolio.utils.BackdoorUtils", true, BackdoorUtils.class);
  }

  @Override
  public BackdoorUtils get() {
    BackdoorUtils result = new BackdoorUtils();
    return result;
  }

}
