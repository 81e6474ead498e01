/*
 * Builds DpsDownloadManager instances for the Dagger object graph and fills in their three
 * injected fields. attach must run first: it asks the Linker for the bindings of the runnable
 * factory, logging service and network utilities by their fully qualified type keys.
 * getDependencies reports those three bindings as members-injection dependencies, so the graph can
 * check and link them. get calls the no-argument constructor and then injectMembers, which copies
 * each binding's current value into the matching package-visible field.
 */
package com.briviza.services.portfolio.downloadmanager;

import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsDownloadManager$$InjectAdapter extends Binding<DpsDownloadManager> implements MembersInjector<DpsDownloadManager>, Provider<DpsDownloadManager> {
  private Binding<DpsDownloadRunnableFactory> _downloadRunnableFactory;
  private Binding<LoggingService> _loggingService;
  private Binding<NetworkUtils> _networkUtils;

  public DpsDownloadManager$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the @Singleton annotation on
    // DpsDownloadManager.
    super("com.briviza.services.portfolio.downloadmanager.DpsDownloadManager", "members/com.briviza.services.portfolio.downloadmanager.DpsDownloadManager", true, DpsDownloadManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _downloadRunnableFactory = (Binding<DpsDownloadRunnableFactory>) linker.requestBinding("com.briviza.services.portfolio.downloadmanager.DpsDownloadRunnableFactory", DpsDownloadManager.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.briviza.services.portfolio.logging.LoggingService", DpsDownloadManager.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", DpsDownloadManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are listed as members-injection dependencies, not constructor dependencies, because
    // the constructor takes no arguments.
    injectMembersBindings.add(_downloadRunnableFactory);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public DpsDownloadManager get() {
    DpsDownloadManager result = new DpsDownloadManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsDownloadManager object) {
    // Each get() on a binding must come after attach; a binding that was never attached leaves its
    // field null and this call throws.
    object._downloadRunnableFactory = _downloadRunnableFactory.get();
    object._loggingService = _loggingService.get();
    object._networkUtils = _networkUtils.get();
  }

}
