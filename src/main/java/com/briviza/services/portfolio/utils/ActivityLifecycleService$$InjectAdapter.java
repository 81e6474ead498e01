package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.briviza.services.portfolio.utils.ActivityLifecycleService}.
 *
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching @Singleton. get() then runs
    // once per graph, so the lifecycle listener is registered only once.
    super("com.briviza.services.portfolio.utils.ActivityLifecycleService", "members/com.briviza.services.portfolio.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies found in {@link #getDependencies}.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("com.briviza.services.portfolio.MainApplication", ActivityLifecycleService.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", ActivityLifecycleService.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather the dependencies of the bindings/providers in
   * the dependency graph
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are constructor arguments, so they go in getBindings. They must be linked before get()
    // can call the constructor.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    // Each call registers another lifecycle listener, so only the singleton wrapper should call
    // this.
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }

}
