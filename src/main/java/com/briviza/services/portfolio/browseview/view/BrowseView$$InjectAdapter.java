/*
 * Lets the Dagger object graph fill the injected fields of a BrowseView. attach looks up one
 * binding for each injected field, plus the members binding of DpsRecyclerView. getDependencies
 * reports all of them to the graph. injectMembers reads each binding and then passes the same
 * object to the supertype binding. attach must run before getDependencies or injectMembers,
 * because only attach sets the fields those methods use.
 */
package com.briviza.services.portfolio.browseview.view;

import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.collectionview.view.DpsRecyclerView;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BrowseView$$InjectAdapter extends Binding<BrowseView> implements MembersInjector<BrowseView> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsRecyclerView> supertype;

  public BrowseView$$InjectAdapter() {
    // The null provide key means this binding can only inject an existing BrowseView and never
    // creates one, and it is not marked as a singleton.
    super(null, "members/com.briviza.services.portfolio.browseview.view.BrowseView", false, BrowseView.class);
  }

  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", BrowseView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.CollectionEvents", BrowseView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", BrowseView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.briviza.services.portfolio.content.MemoryManager", BrowseView.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.SharedResourceUtils", BrowseView.class, getClass().getClassLoader());
    // The members key asks for DpsRecyclerView's own injections. The last two flags allow that
    // type to have no injectable fields and mark it as a library binding.
    supertype = (Binding<DpsRecyclerView>) linker.requestBinding("members/com.briviza.services.portfolio.collectionview.view.DpsRecyclerView", BrowseView.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Every binding goes into the members-injection set and none into getBindings, because this
   * adapter only injects fields.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(BrowseView object) {
    object._executor = _executor.get();
    object._collectionEvents = _collectionEvents.get();
    object._deviceUtils = _deviceUtils.get();
    object._memoryManager = _memoryManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // The superclass is injected last, after this class's five fields, so DpsRecyclerView's
    // injected members are filled on the same object.
    supertype.injectMembers(object);
  }
}
