package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageLocationFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Owning the <StorageLocationFactory> and it's injectable constructor.
 * </ul>
 *
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    // Singleton binding keyed by the class name. The constructor takes nothing, so no dependencies
    // are attached.
    super("com.briviza.services.portfolio.utils.StorageLocationFactory", "members/com.briviza.services.portfolio.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    // Same as calling the no-argument @Inject constructor.
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }

}
