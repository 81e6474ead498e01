/*
 * Supplies PurgeManager instances to Dagger's object graph by looking up bindings for its five
 * constructor dependencies and passing their values to the @Inject constructor. The linker must
 * call attach before getDependencies or get, since the binding fields stay null until then.
 */
package com.briviza.services.portfolio.operation.purge;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a singleton com.briviza.services.portfolio.operation.purge.PurgeManager.
 */
public final class PurgeManager$$InjectAdapter extends Binding<PurgeManager> implements Provider<PurgeManager> {
  /**
   * Each field holds the binding for one constructor parameter and is filled by attach.
   */
  private Binding<SettingsService> settingsService;
  private Binding<BackgroundExecutor> executor;
  private Binding<OperationFactory> operationFactory;
  private Binding<FileUtils> fileUtils;
  private Binding<DatabaseUtils> databaseUtils;

  public PurgeManager$$InjectAdapter() {
    // The true flag marks the binding as a singleton, and PurgeManager.class is recorded as the
    // object that requires it.
    super("com.briviza.services.portfolio.operation.purge.PurgeManager", "members/com.briviza.services.portfolio.operation.purge.PurgeManager", true, PurgeManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked") @Override public void attach(Linker linker) {
    // Dependencies are looked up by fully qualified class-name strings, so renaming or moving a
    // dependency type means updating the matching key here.
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", PurgeManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", PurgeManager.class, getClass().getClassLoader());
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", PurgeManager.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", PurgeManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DatabaseUtils", PurgeManager.class, getClass().getClassLoader());
  }

  /**
   * Returns the set of all Objects injected by this object.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are reported, and injectMembersBindings is left empty because
    // PurgeManager takes nothing by field injection.
    getBindings.add(settingsService);
    getBindings.add(executor);
    getBindings.add(operationFactory);
    getBindings.add(fileUtils);
    getBindings.add(databaseUtils);
  }

  @Override public PurgeManager get() {
    // Arguments must follow the order of the PurgeManager constructor's parameters, and this
    // method builds a new instance on each call without caching it.
    PurgeManager result = new PurgeManager(settingsService.get(), executor.get(), operationFactory.get(), fileUtils.get(), databaseUtils.get());
    return result;
  }

}
