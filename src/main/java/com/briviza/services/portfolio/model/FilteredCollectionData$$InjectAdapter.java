/*
 * Dagger binding that builds FilteredCollectionData through its no-argument constructor and then
 * fills its SignalFactory and BackgroundExecutor fields. attach must run first to resolve both
 * bindings from the linker. get then creates an instance and calls injectMembers, which copies the
 * current value from each binding.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FilteredCollectionData$$InjectAdapter extends Binding<FilteredCollectionData> implements Provider<FilteredCollectionData>, MembersInjector<FilteredCollectionData> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  /**
   * The false argument marks the binding as not a singleton, so each get returns a new instance.
   */
  public FilteredCollectionData$$InjectAdapter() {
    super("com.briviza.services.portfolio.model.FilteredCollectionData", "members/com.briviza.services.portfolio.model.FilteredCollectionData", false, FilteredCollectionData.class);
  }
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", FilteredCollectionData.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", FilteredCollectionData.class, getClass().getClassLoader());
  }
  /**
   * Both bindings are listed only as member-injection dependencies, because the constructor takes
   * no arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }
  @Override public FilteredCollectionData get() {
    FilteredCollectionData result = new FilteredCollectionData();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(FilteredCollectionData object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
