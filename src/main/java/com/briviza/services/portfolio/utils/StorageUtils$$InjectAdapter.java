/*
 * Dagger binding that creates the single StorageUtils instance and fills in its injected fields.
 * attach looks up seven dependency bindings through the Linker. getDependencies reports four of
 * them as constructor inputs and three as field inputs. get builds the object from the four
 * constructor bindings and then calls injectMembers to set the three fields. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<SignalFactory> signalFactory;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<FileUtils> fileUtils;
  private Binding<StorageLocationFactory> storageLocationFactory;

  public StorageUtils$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key. The true flag
    // marks the binding as a singleton, which matches @Singleton on StorageUtils.
    super("com.briviza.services.portfolio.utils.StorageUtils", "members/com.briviza.services.portfolio.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * {@inheritDoc}
   *
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup keys on the fully qualified type name, names StorageUtils as the class that
    // needs it, and loads the type through this adapter's class loader.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.SharedPreferencesFactory", StorageUtils.class, getClass().getClassLoader());
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", StorageUtils.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", StorageUtils.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.briviza.services.portfolio.utils.ActivityLifecycleService", StorageUtils.class, getClass().getClassLoader());
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", StorageUtils.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", StorageUtils.class, getClass().getClassLoader());
    storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.StorageLocationFactory", StorageUtils.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   * Used internally to collect dependencies for Bindings/Providers.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The split between the two sets mirrors get and injectMembers: constructor inputs go into
    // getBindings, and field inputs go into injectMembersBindings.
    getBindings.add(sharedPreferencesFactory);
    getBindings.add(backgroundExecutor);
    getBindings.add(signalFactory);
    getBindings.add(activityLifecycleService);
    injectMembersBindings.add(deviceUtils);
    injectMembersBindings.add(fileUtils);
    injectMembersBindings.add(storageLocationFactory);
  }

  /**
   * {@inheritDoc}
   *
   * Returns an instance of the injectable
   * type, with its dependencies injected.
   */
  @Override
  public StorageUtils get() {
    // Argument order must match the StorageUtils constructor signature exactly.
    StorageUtils result = new StorageUtils(sharedPreferencesFactory.get(), backgroundExecutor.get(), signalFactory.get(), activityLifecycleService.get());
    // Fields are set only after the constructor returns, so the StorageUtils constructor cannot
    // use _deviceUtils, _fileUtils or _storageLocationFactory.
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * Injects any {@code @Inject} annotated fields
   * in the given instance, satisfying its
   * dependencies.
   */
  @Override
  public void injectMembers(StorageUtils object) {
    // These assignments write package-private fields directly, so this adapter has to stay in the
    // same package as StorageUtils.
    object._deviceUtils = deviceUtils.get();
    object._fileUtils = fileUtils.get();
    object._storageLocationFactory = storageLocationFactory.get();
  }
}
