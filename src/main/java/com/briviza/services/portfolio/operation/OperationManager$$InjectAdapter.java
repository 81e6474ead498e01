/*
 * Dagger binding that builds OperationManager by constructor injection. attach looks up the four
 * dependency bindings by class-name key, getDependencies reports them to the graph, and get calls
 * the constructor with their current values. attach must run before get, since the binding fields
 * start out null.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.utils.ActivityLifecycleService;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.TimeUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationManager$$InjectAdapter
        extends Binding<OperationManager>
        implements Provider<OperationManager> {
      private Binding<BackgroundExecutor> executor;
      private Binding<NetworkUtils> networkUtils;
      private Binding<ActivityLifecycleService> activityLifecycleService;
      private Binding<TimeUtils> timeUtils;

      public OperationManager$$InjectAdapter() {
        // Provide and members keys are the class name; true flags the binding as a singleton,
        // matching the class's @Singleton annotation.
        super("com.briviza.services.portfolio.operation.OperationManager", "members/com.briviza.services.portfolio.operation.OperationManager", true, OperationManager.class);
      }

      @Override
      @SuppressWarnings("unchecked")
      public void attach(Linker linker) {
        // OperationManager is passed as the requiring object, and lookups use this adapter's class
        // loader.
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", OperationManager.class, getClass().getClassLoader());
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", OperationManager.class, getClass().getClassLoader());
        activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.briviza.services.portfolio.utils.ActivityLifecycleService", OperationManager.class, getClass().getClassLoader());
        timeUtils = (Binding<TimeUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.TimeUtils", OperationManager.class, getClass().getClassLoader());
      }

      @Override
      public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are constructor dependencies, so injectMembersBindings is left untouched.
        getBindings.add(executor);
        getBindings.add(networkUtils);
        getBindings.add(activityLifecycleService);
        getBindings.add(timeUtils);
      }

      @Override
      public OperationManager get() {
        // The argument order must match the @Inject constructor's parameters.
        OperationManager result = new OperationManager(executor.get(), networkUtils.get(), activityLifecycleService.get(), timeUtils.get());
        return result;
      }
    }
