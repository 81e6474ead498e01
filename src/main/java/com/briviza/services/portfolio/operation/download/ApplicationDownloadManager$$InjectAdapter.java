/*
 * Dagger binding that builds ApplicationDownloadManager: attach asks the linker for the three
 * constructor dependencies by key, getDependencies reports them for graph checks, and get
 * constructs the manager from them, so attach must run before get.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.operation.OperationManager;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ApplicationDownloadManager>} implementation which satisfies
 * the Dagger dependency graph for this type.
 */
public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager> implements Provider<ApplicationDownloadManager> {
  private Binding<ThreadUtils> threadUtils;
  private Binding<PinManager> pinManager;
  private Binding<OperationManager> operationManager;

  public ApplicationDownloadManager$$InjectAdapter() {
    // The two strings are the provides key and the members key, and the true flag marks the
    // binding as a singleton, matching the @Singleton annotation on the class.
    super("com.briviza.services.portfolio.operation.download.ApplicationDownloadManager", "members/com.briviza.services.portfolio.operation.download.ApplicationDownloadManager", true, ApplicationDownloadManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader());
    pinManager = (Binding<PinManager>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader());
    operationManager = (Binding<OperationManager>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationManager", ApplicationDownloadManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the get-bindings set is filled; the managed class has no injected fields, so the
    // members-injection set stays empty.
    getBindings.add(threadUtils);
    getBindings.add(pinManager);
    getBindings.add(operationManager);
  }

  @Override
  public ApplicationDownloadManager get() {
    // Builds a new manager on every call; reuse of one instance comes from the singleton flag
    // passed to the superclass, not from this method.
    ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get(), operationManager.get());
    return result;
  }
}
