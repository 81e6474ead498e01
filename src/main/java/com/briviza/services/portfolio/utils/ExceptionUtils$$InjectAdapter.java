/*
 * Dagger provider for ExceptionUtils. attach looks up the NetworkUtils and FileUtils bindings,
 * getDependencies lists both as constructor dependencies, and get builds a new ExceptionUtils from
 * their current values. attach must run before get, because both fields are null until then.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger's (http://square.github.io/dagger/) annotation processor and
 * used to @Inject within dagger.
 */
public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils> implements Provider<ExceptionUtils> {
  private Binding<NetworkUtils> networkUtils;
  private Binding<FileUtils> fileUtils;

  public ExceptionUtils$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the @Singleton annotation on
    // the class.
    super("com.briviza.services.portfolio.utils.ExceptionUtils", "members/com.briviza.services.portfolio.utils.ExceptionUtils", true, ExceptionUtils.class);
  }

  @Override public void attach(Linker linker) {
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", ExceptionUtils.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", ExceptionUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(networkUtils);
    getBindings.add(fileUtils);
  }

  @Override public ExceptionUtils get() {
    ExceptionUtils result = new ExceptionUtils(networkUtils.get(), fileUtils.get());
    return result;
  }

}
