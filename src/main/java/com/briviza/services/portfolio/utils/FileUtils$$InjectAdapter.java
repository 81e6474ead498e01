/*
 * Supplies FileUtils to the Dagger graph through its no-argument constructor; with no injected
 * members, it needs no attach or dependency step.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} for constructor-injected types.
 *
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    // The two keys cover provision and member injection, and true marks the binding as a
    // singleton.
    super("com.briviza.services.portfolio.utils.FileUtils", "members/com.briviza.services.portfolio.utils.FileUtils", true, FileUtils.class);
  }

  /**
   * Returns an injected instance.
   */
  @Override 
  public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }
}
