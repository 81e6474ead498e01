/*
 * Links and supplies an OperationFactory inside a Dagger 1 object graph. The linker first calls
 * attach, which requests one binding for each injected field of OperationFactory, using the fully
 * qualified type name as the key. getDependencies then reports those eighteen bindings, so the
 * graph links them before this adapter is used. After linking, get builds a factory with the
 * no-argument constructor and passes it to injectMembers, which copies each binding's value into
 * the matching field. Calling get or injectMembers before attach would dereference null binding
 * fields.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.analytics.SearchEvents;
import com.briviza.services.portfolio.articlemodel.parser.ArticleXmlReader;
import com.briviza.services.portfolio.articlemodel.parser.DynamicContentManifestXmlReader;
import com.briviza.services.portfolio.articlemodel.parser.FolioXmlReader;
import com.briviza.services.portfolio.articlemodel.parser.ManifestJsonReader;
import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link OperationFactory}.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory>
    implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  /**
   * There is one binding per injected field of OperationFactory, in the same type and order. Each
   * one stays null until attach fills it, and injectMembers reads them in this order.
   */
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<DpsDownloadManager> _downloadManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<ArticleXmlReader> _articleXmlReader;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<DynamicContentManifestXmlReader> _manifestXmlReader;
  private Binding<ManifestJsonReader> _manifestJsonReader;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<SearchEvents> _searchEvents;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public OperationFactory$$InjectAdapter() {
    super("com.briviza.services.portfolio.operation.OperationFactory", "members/com.briviza.services.portfolio.operation.OperationFactory", true, OperationFactory.class);
  }

  /**
   * Each requestBinding call looks a binding up by its key string, names OperationFactory as the
   * requester and uses this adapter's class loader. The cast is unchecked because the linker
   * returns a wildcard binding. A returned binding may not be linked yet, so its value is read
   * only later, in injectMembers.
   */
  @Override
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.briviza.services.portfolio.downloadmanager.DpsDownloadManager", OperationFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", OperationFactory.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", OperationFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", OperationFactory.class, getClass().getClassLoader());
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.factories.StreamFactory", OperationFactory.class, getClass().getClassLoader());
    _articleXmlReader = (Binding<ArticleXmlReader>) linker.requestBinding("com.briviza.services.portfolio.articlemodel.parser.ArticleXmlReader", OperationFactory.class, getClass().getClassLoader());
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.briviza.services.portfolio.articlemodel.parser.FolioXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestXmlReader = (Binding<DynamicContentManifestXmlReader>) linker.requestBinding("com.briviza.services.portfolio.articlemodel.parser.DynamicContentManifestXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestJsonReader = (Binding<ManifestJsonReader>) linker.requestBinding("com.briviza.services.portfolio.articlemodel.parser.ManifestJsonReader", OperationFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", OperationFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", OperationFactory.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DatabaseUtils", OperationFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils", OperationFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", OperationFactory.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.SearchEvents", OperationFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.CollectionEvents", OperationFactory.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.SharedResourceUtils", OperationFactory.class, getClass().getClassLoader());
  }

  /**
   * Every binding goes into the members-injection set and none goes into getBindings, because the
   * constructor takes no arguments and every dependency arrives through field injection. The
   * linker uses these sets to decide which bindings must be linked before this one is used.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_articleXmlReader);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_manifestXmlReader);
    injectMembersBindings.add(_manifestJsonReader);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  /**
   * Each call builds a new instance and injects it. Whether the graph reuses one result is
   * governed by the singleton flag given to the constructor, not by this method.
   */
  @Override
  public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Assigns fields directly, which works because the target fields are package-private and this
   * adapter sits in the same package. If any binding's get throws, the fields before it are
   * already set and the ones after it stay null.
   */
  @Override
  public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
    object._downloadManager = _downloadManager.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._streamFactory = _streamFactory.get();
    object._articleXmlReader = _articleXmlReader.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._manifestXmlReader = _manifestXmlReader.get();
    object._manifestJsonReader = _manifestJsonReader.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._databaseUtils = _databaseUtils.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._signalFactory = _signalFactory.get();
    object._searchEvents = _searchEvents.get();
    object._collectionEvents = _collectionEvents.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
