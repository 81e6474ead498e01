/*
 * Provides BitmapFactory instances to a Dagger object graph. attach asks the Linker for bindings
 * of the four constructor dependencies, getDependencies reports them to the graph, and get builds
 * a BitmapFactory from their values. attach must run before get, or the binding fields are still
 * null.
 */
package com.briviza.services.portfolio.image;

import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.FileUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapFactory>} implementation which satisfies a Dagger dependency on {@code BitmapFactory}.
 */
@SuppressWarnings("all")
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory> {
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapUtils> bitmapUtils;
  private Binding<BitmapPool> bitmapPool;
  private Binding<MemoryManager> memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The third argument marks this binding as a singleton, matching the @Singleton class.
    super("com.briviza.services.portfolio.image.BitmapFactory", "members/com.briviza.services.portfolio.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its key string, with BitmapFactory recorded as the class
    // that needs it.
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader());
    bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader());
    bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.briviza.services.portfolio.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader());
    memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.briviza.services.portfolio.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, because BitmapFactory takes all its dependencies through its
    // constructor.
    getBindings.add(fileUtils);
    getBindings.add(bitmapUtils);
    getBindings.add(bitmapPool);
    getBindings.add(memoryManager);
  }

  @Override
  public BitmapFactory get() {
    // The arguments must stay in the constructor's parameter order.
    BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
    return result;
  }
}
