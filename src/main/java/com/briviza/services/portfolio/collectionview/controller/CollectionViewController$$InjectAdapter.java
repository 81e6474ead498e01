/*
 * Injects seventeen framework-supplied dependencies into the fields of a CollectionViewController,
 * using Dagger's binding and linker types. The linker first calls attach, which asks it for one
 * binding per dependency, keyed by the dependency's fully qualified class name. getDependencies
 * then reports those bindings as members-injection dependencies so the graph can link and check
 * them. injectMembers finally copies each binding's resolved instance into the matching field. The
 * binding fields are shared state between these steps: they are null until attach runs, so the
 * other two methods rely on that call order.
 */
package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationManager;
import com.briviza.services.portfolio.operation.download.ApplicationDownloadManager;
import com.briviza.services.portfolio.placeholder.peekaboo.PeekabooManager;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;
import com.briviza.services.portfolio.webview.DpsCordovaWebViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionViewController$$InjectAdapter
    extends Binding<CollectionViewController>
    implements MembersInjector<CollectionViewController> {
  /**
   * Each handle here is set once in attach and read by getDependencies and injectMembers, so a new
   * dependency needs a field, a request, a dependency entry and an assignment that all agree.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityFactory> _entityFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<ApplicationDownloadManager> _applicationDownloadManager;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<DpsCordovaWebViewFactory> _webViewFactory;
  private Binding<PinManager> _pinManager;
  private Binding<OperationManager> _operationManager;
  private Binding<OperationFactory> _operationFactory;

  /**
   * The provide key passed to Dagger's Binding is null and only a members key is given, so this
   * binding injects fields into an existing controller rather than creating one; the false
   * argument marks it as not a singleton, and the class is passed as the requiring object.
   */
  public CollectionViewController$$InjectAdapter() {
    super(null, "members/com.briviza.services.portfolio.collectionview.controller.CollectionViewController", false, CollectionViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are class-name strings, so renaming or moving a dependency type without updating its
    // key here makes the linker fail to find it; the controller class is passed so a failure can
    // name who needed it, and this adapter's class loader is used to load the key's type.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", CollectionViewController.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", CollectionViewController.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.factories.ViewFactory", CollectionViewController.class, getClass().getClassLoader());
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory", CollectionViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.briviza.services.portfolio.content.MemoryManager", CollectionViewController.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", CollectionViewController.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.briviza.services.portfolio.content.MediaPlaybackManager", CollectionViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.briviza.services.portfolio.placeholder.peekaboo.PeekabooManager", CollectionViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", CollectionViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", CollectionViewController.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils", CollectionViewController.class, getClass().getClassLoader());
    _applicationDownloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("com.briviza.services.portfolio.operation.download.ApplicationDownloadManager", CollectionViewController.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.briviza.services.portfolio.auth.AuthenticationModel", CollectionViewController.class, getClass().getClassLoader());
    _webViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("com.briviza.services.portfolio.webview.DpsCordovaWebViewFactory", CollectionViewController.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinManager", CollectionViewController.class, getClass().getClassLoader());
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationManager", CollectionViewController.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", CollectionViewController.class, getClass().getClassLoader());
  }

  /**
   * Only the members-injection set is filled and the get-bindings set is left untouched, because
   * this adapter has no constructor dependencies; leaving a binding out here would keep it from
   * being reported to the graph alongside the others.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_applicationDownloadManager);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_webViewFactory);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_operationFactory);
  }

  @Override
  public void injectMembers(CollectionViewController object) {
    // Assignments go straight to the controller's fields, so those fields must stay visible within
    // this package; making one private would break compilation of this adapter, and a binding that
    // attach never set would throw here.
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._mediaManager = _mediaManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._applicationDownloadManager = _applicationDownloadManager.get();
    object._authenticationModel = _authenticationModel.get();
    object._webViewFactory = _webViewFactory.get();
    object._pinManager = _pinManager.get();
    object._operationManager = _operationManager.get();
    // The last of seventeen assignments, matching the seventeen requests and seventeen dependency
    // entries one for one, so after this call every listed field of the controller holds whatever
    // instance its binding's get returned.
    object._operationFactory = _operationFactory.get();
  }
}
