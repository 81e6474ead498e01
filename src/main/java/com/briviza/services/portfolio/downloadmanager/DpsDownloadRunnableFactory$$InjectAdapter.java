/*
 * Supplies DpsDownloadRunnableFactory to the Dagger graph by calling its no-argument constructor.
 * The factory has no injected fields, so there is no attach or members-injection step. The
 * singleton flag matches the class's @Singleton annotation.
 */
package com.briviza.services.portfolio.downloadmanager;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsDownloadRunnableFactory$$InjectAdapter extends Binding<DpsDownloadRunnableFactory> implements Provider<DpsDownloadRunnableFactory> {
  public DpsDownloadRunnableFactory$$InjectAdapter() {
    super("com.briviza.services.portfolio.downloadmanager.DpsDownloadRunnableFactory", "members/com.briviza.services.portfolio.downloadmanager.DpsDownloadRunnableFactory", true, DpsDownloadRunnableFactory.class);
  }

  @Override
  public DpsDownloadRunnableFactory get() {
    DpsDownloadRunnableFactory result = new DpsDownloadRunnableFactory();
    return result;
  }

}
