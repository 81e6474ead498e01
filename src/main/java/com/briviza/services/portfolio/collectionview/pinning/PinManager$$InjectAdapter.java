/*
 * Builds PinManager for a Dagger 1 object graph, standing in for reflection. The linker calls
 * attach first, which looks up one binding per constructor dependency and stores it in a field.
 * getDependencies then reports those bindings so the graph can check and link them. get reads a
 * value from every stored binding and passes them to the PinManager constructor. Calling get
 * before attach fails, because the fields are still null.
 */
package com.briviza.services.portfolio.collectionview.pinning;

import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.ActivityLifecycleService;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.ExceptionUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager> {
  /**
   * Each field stays null until attach assigns it. The eleven fields match the eleven PinManager
   * constructor parameters one for one.
   */
  private Binding<OperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<SignalFactory> signalFactory;
  private Binding<NetworkUtils> networkUtils;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<DatabaseUtils> databaseUtils;
  private Binding<PreferencesService> preferenceService;
  private Binding<CollectionEvents> collectionEvents;
  private Binding<ExceptionUtils> exceptionUtils;
  private Binding<PinUtils> pinUtils;
  private Binding<ThreadUtils> threadUtils;

  public PinManager$$InjectAdapter() {
    // The first key provides PinManager and the second is for members injection. The true flag
    // marks the binding as a singleton, matching PinManager's @Singleton, so the graph keeps a
    // single instance.
    super("com.briviza.services.portfolio.collectionview.pinning.PinManager", "members/com.briviza.services.portfolio.collectionview.pinning.PinManager", true, PinManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request keys a dependency by its fully qualified type name and names PinManager as the
    // class that requires it. The adapter's own class loader is passed along for the lookup.
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.briviza.services.portfolio.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
    collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
    exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
    pinUtils = (Binding<PinUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinUtils", PinManager.class, getClass().getClassLoader());
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", PinManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the provision set is filled. Nothing is added to injectMembersBindings, because
    // PinManager receives every dependency through its constructor.
    getBindings.add(operationFactory);
    getBindings.add(executor);
    getBindings.add(signalFactory);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(databaseUtils);
    getBindings.add(preferenceService);
    getBindings.add(collectionEvents);
    getBindings.add(exceptionUtils);
    getBindings.add(pinUtils);
    getBindings.add(threadUtils);
  }

  @Override
  public PinManager get() {
    // The arguments follow the parameter order of PinManager's @Inject constructor. All eleven
    // types are distinct, so a mismatch after that constructor changes fails to compile rather
    // than wiring the wrong object. Each call runs that constructor, which registers network and
    // activity handlers and schedules database work on the executor.
    PinManager result = new PinManager(operationFactory.get(), executor.get(), signalFactory.get(), networkUtils.get(), activityLifecycleService.get(), databaseUtils.get(), preferenceService.get(), collectionEvents.get(), exceptionUtils.get(), pinUtils.get(), threadUtils.get());
    return result;
  }

}
