/*
 * Supplies CollectionFragment instances to the Dagger object graph and fills their nine dependency
 * fields. The linker first calls attach, which looks up one binding per dependency by its type
 * key. getDependencies then reports those bindings as members-injection dependencies. get builds a
 * fragment and hands it to injectMembers, which copies each binding's value into the matching
 * field. Both get and injectMembers rely on attach having run, since until then every binding
 * field is null.
 */
package com.briviza.services.portfolio.collectionview;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils;
import com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Used by Dagger. Provide injection for the CollectionFragment instance.
 */ 
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment> implements MembersInjector<CollectionFragment>, Provider<CollectionFragment> {
  /**
   * Each field holds the resolved binding for one fragment dependency and stays null until attach
   * is called.
   */
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ChromeCustomization> _chromeCustomization; 
  private Binding<DeviceUtils> _deviceUtils; 
  private Binding<BackgroundExecutor> _executor; 
  private Binding<ThreadUtils> _threadUtils; 
  private Binding<ViewFactory> _viewFactory; 
  private Binding<PinManager> _pinManager; 
  
  /**
   * Passes the provider key, the members-injection key, false so the binding is not a singleton
   * and each get call makes a new fragment, and the class being injected.
   */
  public CollectionFragment$$InjectAdapter() {
    super("com.briviza.services.portfolio.collectionview.CollectionFragment", "members/com.briviza.services.portfolio.collectionview.CollectionFragment", false, CollectionFragment.class);
  }
  
  
  /**
   * Used internally by Dagger to link all needed binding together.
   */
  @Override
  public void attach(Linker linker) {
    // Each lookup uses the dependency's fully qualified type name as its key and passes
    // CollectionFragment.class as the requiring class, so a missing binding can be traced to this
    // fragment; the cast is unchecked because requestBinding returns an untyped binding.
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory", CollectionFragment.class , getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>)linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils", CollectionFragment.class , getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", CollectionFragment.class , getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", CollectionFragment.class , getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", CollectionFragment.class , getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", CollectionFragment.class , getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", CollectionFragment.class , getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.factories.ViewFactory", CollectionFragment.class , getClass().getClassLoader());
    _pinManager = (Binding<PinManager>)linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinManager", CollectionFragment.class , getClass().getClassLoader());
    
  }
  
  /**
   * Used internally to obtain dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings go into injectMembersBindings and none into getBindings, because the
    // fragment is built with its no-argument constructor and only its fields depend on them.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_pinManager);
  }
  
  /**
   * Returns the fully-injected instance.
   */
  @Override
  public CollectionFragment get() {
    // The constructor takes no dependencies, so the fragment's fields are unset until
    // injectMembers fills them on the next line.
    CollectionFragment result = new CollectionFragment();
    injectMembers(result);
    return result;
  }
  
  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(CollectionFragment object) {
    // Fields are written directly, so CollectionFragment must keep them visible to this package;
    // each get call asks its binding for a value at injection time rather than reusing one cached
    // here.
    object._controllerFactory = _controllerFactory.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._signalFactory = _signalFactory.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._deviceUtils = _deviceUtils.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
    object._pinManager = _pinManager.get();
  }
}
