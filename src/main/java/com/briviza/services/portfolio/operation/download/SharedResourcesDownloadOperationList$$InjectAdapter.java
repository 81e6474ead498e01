/*
 * Performs Dagger member injection for SharedResourcesDownloadOperationList. attach requests
 * bindings for OperationFactory, PurgeManager, SharedResourceUtils and NetworkUtils, plus a
 * members binding for the OperationList superclass. getDependencies lists all five so the linker
 * resolves them before use. injectMembers copies one instance from each of the four service
 * bindings into the matching fields, then lets the superclass binding inject its own fields. Every
 * binding field is null until attach has run.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation that provides dependency injection for the {@link MembersInjector} pattern.
 *
 * @see SharedResourcesDownloadOperationList
 */
public final class SharedResourcesDownloadOperationList$$InjectAdapter extends Binding<SharedResourcesDownloadOperationList>
    implements MembersInjector<SharedResourcesDownloadOperationList>{
  /**
   * Each of these four bindings feeds the field of the same name on the target.
   */
  private Binding<OperationFactory> _operationFactory;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<NetworkUtils> _networkUtils;
  /**
   * Members-only binding that injects the fields declared on OperationList.
   */
  private Binding<OperationList> supertype;

  public SharedResourcesDownloadOperationList$$InjectAdapter() {
    // A null provide key with a "members/" key means this binding only injects fields into an
    // existing instance and is not a singleton.
    super(null, "members/com.briviza.services.portfolio.operation.download.SharedResourcesDownloadOperationList", false, SharedResourcesDownloadOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.briviza.services.portfolio.operation.purge.PurgeManager", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.SharedResourceUtils", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    // The extra flags let OperationList have no injectable members and mark the request as a
    // library binding.
    supertype = (Binding<OperationList>)linker.requestBinding("members/com.briviza.services.portfolio.operation.OperationList", SharedResourcesDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the injectMembers set is filled, because this binding never provides instances and so
    // has no get dependencies.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcesDownloadOperationList object) {
    // get is called on each injection, so the object receives whatever instance the bound scope
    // gives at that moment.
    object._operationFactory = _operationFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    // The superclass is injected last, after this class's four fields are set.
    supertype.injectMembers(object);
  }

}
