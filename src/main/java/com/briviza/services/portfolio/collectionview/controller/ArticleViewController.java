/*
 * Drives one article page inside a collection view: it decides whether to refresh the article's
 * metadata, show a paywall, download and parse the content, or create a content controller that
 * renders into an ArticleView. updateArticleDisplay makes that decision; it runs only on the main
 * thread. It is re-run through _updateArticleContentRunnable when an update or download operation
 * finishes, when the article's access state, sign-in state or entitlements change, and when
 * content loading is re-enabled. Removed-signal handlers receive operation results and clear the
 * operation fields under the object's monitor; the download handler also takes ownership of shared
 * resources and blocks their purge. Once a content controller exists, visibility, sizing, memory,
 * lifecycle and saved-state calls are forwarded to it. unloadController detaches the four signal
 * handlers added in the constructor, cancels a pending download and releases the purge blockers.
 */
package com.briviza.services.portfolio.collectionview.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.LayoutType;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.view.ArticleView;
import com.briviza.services.portfolio.collectionview.view.EntityView;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.enums.AccessState;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationBucket;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.placeholder.peekaboo.PeekabooManager;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PerformanceLogger;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.CalledFromWrongThreadException;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A null _contentController means nothing is rendered yet. Several overrides below treat that
 * state as not downloaded and fall back to placeholder behaviour.
 */
public class ArticleViewController extends AbstractEntityViewController {

  /**
   * Maps download states to the splash screen's status text. ACTIVE and COMPLETED share the
   * downloading string, PAUSED has its own, and other states have no entry.
   */
  private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap = new HashMap<>();

  static {
    // Runs once when the class is loaded, so the application context must already be available the
    // first time this class is used.
    Resources res = MainApplication.getAppContext().getResources();
    String downloading = res.getString(R.string.downloading);
    _splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloading);
    _splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloading);
    _splashScreenDownloadingTextMap.put(OperationState.PAUSED, res.getString(R.string.download_paused));
  }

  /**
   * These fields are filled by the inject call in the constructor, so neither the superclass
   * constructor nor any code before that call can use them.
   */
  @Inject
  ViewControllerFactory _controllerFactory;
  @Inject
  MemoryManager _memoryManager;
  @Inject
  PurgeManager _purgeManager;
  @Inject
  PeekabooManager _peekabooManager;
  @Inject
  OperationFactory _operationFactory;
  @Inject
  NetworkUtils _networkUtils;
  @Inject
  EntitlementService _entitlementService;
  @Inject
  CollectionEvents _collectionEvents;
  @Inject
  SharedResourceUtils _sharedResourceUtils;

  private final Article _article;

  /**
   * Stays null until the shared resources have been obtained; a non-null list means this
   * controller holds purge blockers for them. Reads and writes are guarded by this object's
   * monitor.
   */
  private List<SharedResource> _sharedResources = null;
  private final ArticleView _articleView;
  private AbstractArticleContentViewController _contentController = null;
  /**
   * These values are cached so that a content controller created later in updateArticleDisplay
   * starts with the current distance and visibility.
   */
  private int _distanceFromFocusElement = Integer.MAX_VALUE;
  private boolean _visibleToUser = false;

  /**
   * Non-null only while an update or a download is pending. Each field is cleared by its removed
   * handler once the operation is done, which lets updateArticleDisplay start another.
   */
  private OperationList _articleUpdateOperation = null;
  private OperationBucket _downloadAndParseOperation = null;
  /**
   * Volatile because signal handlers may set it off the main thread while updateArticleDisplay
   * reads it on the main thread.
   */
  private volatile boolean _needsArticleUpdate = true;

  /**
   * Re-runs the display decision on the main thread. Only when a content controller was newly
   * attached are the memory manager's lifecycle windows invalidated.
   */
  private final Runnable _updateArticleContentRunnable = new Runnable() {
    @Override
    public void run() {
      if (updateArticleDisplay()) {
        // we are keeping the contentController
        // adding it to the view group may have changed the view hierarchy
        _memoryManager.onLifecycleWindowsInvalidated();
      }
    }
  };

  /**
   * Reacts to the metadata update operation leaving its list. COMPLETED clears _needsArticleUpdate
   * before posting the redisplay, so the next pass skips the update branch unless the article is
   * still a shell. FAILED passes the error to the splash screen on the UI thread.
   */
  private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
    @Override
    public void onDispatch(final Operation<OperationProgress> operation) {
      final OperationState state = operation.getState();
      if (state == OperationState.COMPLETED) {
        DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());
        _needsArticleUpdate = false;
        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
      } else if (state == OperationState.FAILED) {
        _threadUtils.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            if (getSplashScreenView() != null) {
              getSplashScreenView().setThrowable(operation.getThrowable());
            }
          }
        });
      }

      // The field is cleared only once the operation is done, and the handler is detached first so
      // this operation stops dispatching to it.
      synchronized (ArticleViewController.this) {
        if (_articleUpdateOperation != null && _articleUpdateOperation.isDone()) {
          _articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
          _articleUpdateOperation = null;
        }
      }
    }
  };

  /**
   * Reacts to the download-and-parse bucket leaving its list. It is also invoked directly right
   * after the request, so it must handle an operation in any state.
   */
  private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
    @SuppressWarnings("unchecked")
    @Override
    public void onDispatch(final Operation<OperationProgress> operation) {
      final OperationState state = operation.getState();
      if (state == OperationState.COMPLETED) {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());
        if(MainApplication.isPerformance()) PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
        // If the controller was destroyed meanwhile, no resources are claimed and no redisplay is
        // posted.
        if (!_isDestroyed) {

          // We take over ownership of the shared resources from this bucket and block their purge.
          synchronized (ArticleViewController.this) {
            // Only the first claim takes effect. If updateArticleDisplay already filled the list
            // from installed resources, the bucket's map is ignored and only logged, so no second
            // set of blockers is registered.
            if (_sharedResources == null) {
              _sharedResources = new ArrayList<>();
              Map<String, SharedResource> resources = ((DynamicContentDownloadAndParseOperationBucket) operation).getSharedResources();

              for (SharedResource resource : resources.values()) {
                _sharedResources.add(resource);
                // Each resource is blocked from purge on behalf of this controller;
                // unloadController releases exactly the resources in this list.
                _purgeManager.registerPurgeBlocker(resource, ArticleViewController.this, false);
              }
            } else {
              DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Shared resources were not null for article \"%s\"", _article.getId());
            }
          }

          _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
      } else if (state == OperationState.FAILED) {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));
        if(MainApplication.isPerformance()) PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());

        _threadUtils.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            if (getSplashScreenView() != null) {
              getSplashScreenView().setThrowable(operation.getThrowable());
            }
          }
        });
      }

      // done is decided under the lock, but onFinishedDownloading is called after the lock is
      // released.
      boolean done = false;

      synchronized (ArticleViewController.this) {
        if (_downloadAndParseOperation != null && _downloadAndParseOperation.isDone()) {
          done = true;

          _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
          _downloadAndParseOperation = null;
        }
      }

      if (done) {
        onFinishedDownloading();
      }
    }
  };

  /**
   * Marks the element ready when the content controller reports it can display, or at once when
   * there is no splash screen to hide. It then detaches itself, so this path runs at most once per
   * content controller.
   */
  private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
    @Override
    public void onDispatch(final Boolean isReadyToDisplay) {
      _threadUtils.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          if (isReadyToDisplay || getSplashScreenView() == null) {
            getCollectionElement().setReady(true);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Article Rendered: %s", _article.getTitle());
            if(MainApplication.isPerformance()) PerformanceLogger.timeStamp("ARTICLE_RENDER", "Render of " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
            hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
            _collectionContext.getMeteringDwellManager().registerDisplayedElement(_collectionElement);
            _contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
            onFinishedLoading();
          }
        }
      });
    }
  };

  /**
   * Only an accessState change is acted on, because it can switch the page between paywall and
   * content.
   */
  private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
    @Override
    public void onDispatch(List<PropertyChange<Article>> data) {
      for (PropertyChange<Article> prop : data) {
        if ("accessState".equals(prop.getPropertyName())) {

          // We need to update the displayed content, whether or not the listener is
          // on the main thread.
          _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
      }
    }
  };


  /**
   * A sign-in change always refreshes collection metrics. An update is forced only when the user
   * is now signed in and the article is not FREE; a sign-out only refreshes metrics. A
   * hasAuthentication change just re-runs the display decision.
   */
  private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
    @Override
    public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
      for (PropertyChange<AuthenticationModel> prop : data) {
        if ("isSignedIn".equals(prop.getPropertyName())) {
          _collectionEvents.updateMetrics(_collectionContext.getCollection());

          // Will we need to update the displayed article after signin?
          //
          if(_authenticationModel.isSignedIn() && _article.getAccessState() != AccessState.FREE) {
            _needsArticleUpdate = true;
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
          }
        } else if("hasAuthentication".equals(prop.getPropertyName())) {
          _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
      }
    }
  };

  /**
   * Acts only when a changed product id belongs to the article or its collection. For example,
   * data [a] with article products [b] and collection products [a] overlaps, so an update is
   * forced; data [c] is ignored.
   */
  private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
    @Override
    public void onDispatch(List<String> data) {
      // The list is copied before adding to it, so the article's own product list is left
      // unchanged.
      List<String> applicableProducts = new ArrayList<>(_article.getProductIds());
      applicableProducts.addAll(_collectionElement.getCollection().getProductIds());

      if(!Collections.disjoint(data, applicableProducts)) {
        _needsArticleUpdate = true;
        _collectionEvents.updateMetrics(_collectionContext.getCollection());
        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
      }
    }
  };

  /**
   * When previews run out and this article can no longer be previewed, it stops any download and
   * tears down a loaded content controller. It does not call updateArticleDisplay itself.
   */
  private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
    @Override
    public void onDispatch(final Boolean previewsDepleted) {
      _threadUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if(previewsDepleted) {
            if(!_article.canPreview()) {
              cancelDownloadAndParse();

              if(_contentController != null) {
                View contentView = _contentController.getView();
                _articleView.removeView(contentView);

                _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                if (_collectionElement != null) {
                  _collectionElement.setReady(false);
                }

                _contentController.unloadController();
                _contentController = null;

                // Removing the content view changes the view hierarchy, so the lifecycle windows
                // are recomputed.
                _memoryManager.onLifecycleWindowsInvalidated();
              }
            }
          }
        }
      });
    }
  };

  /**
   * Must be called on the main thread, because the final updateArticleDisplay throws otherwise.
   * Injection must happen before any injected field is used, and _articleView must exist before
   * content can be added to it.
   */
  ArticleViewController(CollectionContext collectionContext, CollectionElement element, Article article, int positionFromCurrentEntity, int viewableElementIndex, boolean visibleToUser,
                        boolean preventContentLoading, ViewFactory viewFactory, BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils, DeviceUtils deviceUtils, SignalFactory signalFactory, ArticleViewUtils articleViewUtils) {

    super(collectionContext, element, article, positionFromCurrentEntity, viewableElementIndex, preventContentLoading, viewFactory, backgroundExecutor, threadUtils, deviceUtils, signalFactory);

    if (element == null) {
      throw new IllegalArgumentException("Article must not be null");
    }

    MainApplication.getApplication().getApplicationGraph().inject(this);
    _article = article;
    _distanceFromFocusElement = positionFromCurrentEntity;
    _visibleToUser = visibleToUser;
    _articleView = _viewFactory.createArticleView(_collectionContext.getActivity());
    // Blocks purging of the article while this controller lives; unloadController releases the
    // blocker.
    _purgeManager.registerPurgeBlocker(_article, this, false);
    _article.getChangedSignal().add(_articleChangeHandler);
    _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

    // Seeds the flag that decides whether the first pass runs a metadata update before showing
    // content.
    _needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());
    _entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
    _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

    updateArticleDisplay();
  }

    /**
     * Forwards _maxDimension as stored by the superclass, not the raw argument. A content
     * controller created later gets the same value in updateArticleDisplay.
     */
    @Override
    public void setMaxDimensions(Dimension maxDimension, int elementIndex) {
        super.setMaxDimensions(maxDimension, elementIndex);

        if (_contentController != null)
            _contentController.setMaxDimensions(this._maxDimension, elementIndex);
    }

  /*package*/boolean updateArticleDisplay() {
    // Returns true only when this call created and attached a content controller. It does nothing
    // if a controller exists or the page is destroyed. It runs an update when the article is a
    // shell or needs an update while online. Otherwise it renders or downloads the content when
    // access allows, and shows the paywall when it does not.
    boolean controllerAdded = false;
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Must update display on main thread");
    }

    if (_contentController == null && !_isDestroyed) {
      boolean isOnline = _networkUtils.isOnline();
      // For example, a non-shell article with _needsArticleUpdate true but offline skips the
      // update and goes straight to the access check using its stored data.
      if (_article.isShell() || (_needsArticleUpdate && isOnline)) {
        // HAS ARTICLE YET TO BE UPDATED
        if (_articleUpdateOperation == null) {
          showSplashScreen(true);
          _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

          _articleUpdateOperation = _operationFactory.createDynamicContentUpdateOperationList(_article, _collectionElement.getCollection());

          if (getSplashScreenView() != null) {
            getSplashScreenView().setOperation(_articleUpdateOperation, null);
          }

          _articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);

          try {
            _articleUpdateOperation.start(_backgroundExecutor);
          } catch (Operation.DoubleStartException e) {
            DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e, "We just created this Operation, it should not be possible to double start it.");
          }
        }
      } else {
        AccessState accessState = _article.getAccessState();
        // Content is allowed when the collection or the article is entitled (the flag passed is
        // true when offline), or when access is neither PROTECTED nor METERED without a preview.
        // For example, METERED with canPreview true passes, while METERED with canPreview false
        // reaches the paywall branch.
        if (_collectionElement.getCollection().isEntitled(!_networkUtils.isOnline()) || _article.isEntitled(!_networkUtils.isOnline()) || (accessState != AccessState.PROTECTED && (accessState != AccessState.METERED || _article.canPreview()))) {
          hidePaywall();
          ManifestJsonDescriptor manifestJson = _article.getManifestJson();
          // Ready to display requires installed content, downloaded shared-resource objects, a
          // manifest or a sideloaded article, and parsed content.
          boolean dynamicObjectsInstalled = _article.isInstalled() && _article.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
          boolean articleReadyToDisplay = dynamicObjectsInstalled && (manifestJson != null || _article.isSideloaded()) && _article.isParsed();

          if (articleReadyToDisplay && !_preventContentLoading) {
            synchronized (this) {
              // Resources are resolved once per controller. A null result means they could not be
              // resolved, so the article is treated as not ready and a download is started below.
              if (_sharedResources == null) {
                if (_article.isSideloaded()) {
                  // Since this is sideloaded, it can't have any shared resource, but we want this to not be null.
                  _sharedResources = new ArrayList<>();
                } else {
                  _sharedResources = _sharedResourceUtils.getInstalledSharedResources(manifestJson, this, isOnline, _purgeManager);
                  if (_sharedResources == null) {
                    // The shared resource couldn't be set.
                    dynamicObjectsInstalled = false;
                    articleReadyToDisplay = false;
                  }

                }
              }
            }

            // Rechecked because the shared-resource lookup above may have cleared it.
            if (articleReadyToDisplay) {
              DynamicContentContext dynamicContentContext = new DynamicContentContext(_collectionElement, _article, _sharedResources);
              _contentController = _controllerFactory.createArticleContentViewController(_collectionContext, dynamicContentContext, _distanceFromFocusElement, _visibleToUser);

              if (_contentController instanceof HtmlArticleContentViewController) {
                showSplashScreen(false);
              }

              _contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
              // Current readiness is evaluated at once, because the controller may already be
              // ready before the handler was added.
              _articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());

              _contentController.setMaxDimensions(_maxDimension, this.getViewableElementIndex());
              // Inserted at index 0, ahead of any views the article view already holds.
              _articleView.addView(_contentController.getView(), 0);
              controllerAdded = true;

              // Posted rather than dispatched directly, so listeners run after the current
              // main-thread work has finished.
              _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                  _finishedLayoutSignal.dispatch(ArticleViewController.this);
                }
              }, 0, true);
            }
          }

          // The splash screen is forced only when objects are not installed. An installed article
          // that is unparsed or lacks a manifest downloads without re-showing it.
          if (!articleReadyToDisplay) {
            // The download operation is passed to the splash screen if it is being shown.
            if (!dynamicObjectsInstalled) {
              showSplashScreen(true);
            }

            downloadAndParseArticle();
          }
        } else if (accessState == AccessState.PROTECTED || (accessState == AccessState.METERED && !_article.canPreview())) {
          showPaywall();
          _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
        }
      }
    }

    return controllerAdded;
  }

  /**
   * Does nothing while content loading is prevented. Otherwise the lock and null check ensure at
   * most one pending download request per controller.
   */
  private void downloadAndParseArticle() {
    if (!_preventContentLoading) {
      DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s", DpsLog.getName(_article));
      if(MainApplication.isPerformance()) PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());

      synchronized (this) {
        if (_downloadAndParseOperation == null) {
          // The result is cast to OperationBucket here; the removed handler later casts it to
          // DynamicContentDownloadAndParseOperationBucket to read the shared resources.
          _downloadAndParseOperation = (OperationBucket) _collectionContext.getCollectionDownloadManager().requestArticleDownload(_collectionContext.getCollection(), _collectionElement, _article, this.getViewableElementIndex(), false);
          _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

          if (getSplashScreenView() != null) {
            // The splash screen tracks this download with the state texts from the static map.
            getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
          }

          _downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);
          // Running the handler once at once processes a request that is already done: COMPLETED
          // claims resources and posts a redisplay, and a done operation is cleared. Java monitors
          // are reentrant, so the handler's synchronized blocks do not block on the lock held
          // here.
          _downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
        }
      }
    }
  }

  /**
   * The handler is detached first, so this controller no longer reacts to that operation. A
   * request is cancelled only when it is not done; a done one is just dropped.
   */
  private void cancelDownloadAndParse() {
    synchronized(this) {
      if(_downloadAndParseOperation != null) {
        _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
        if(!_downloadAndParseOperation.isDone()) _collectionContext.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
        _downloadAndParseOperation = null;
      }
    }
  }

  /**
   * Signal handlers are detached and the download cancelled before the content controller is
   * unloaded. Purge blockers for the article and its shared resources are released last.
   */
  @Override
  public void unloadController() {
    super.unloadController();
    _article.getChangedSignal().remove(_articleChangeHandler);
    _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
    _entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
    _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
    cancelDownloadAndParse();

    if (_contentController != null) {
      _contentController.unloadController();
    }

    // Releases the blocker registered in the constructor.
    _purgeManager.unregisterPurgeBlocker(_article, this, false, true);
    synchronized (this) {
      if (_sharedResources != null) {
        for (SharedResource sharedResource : _sharedResources) {
          _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
        }

        // Reset so that the list no longer implies purge blockers are held.
        _sharedResources = null;
      }
    }
  }

  @Override
  void setDistanceFromFocusCollectionElement(int distanceFromFocus, boolean visibleToUser) {
    // The cached copies below are what a content controller created later receives.
    super.setDistanceFromFocusCollectionElement(distanceFromFocus, visibleToUser);

    _distanceFromFocusElement = distanceFromFocus;
    _visibleToUser = visibleToUser;

    if (_contentController != null) {
      _contentController.setDistanceFromFocusArticle(distanceFromFocus, visibleToUser);
    } else {
      // No controller. Perhaps we already know whether we've downloaded our article or not. Our visible state may have changed...
      _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
    }
  }

  @Override
  public void setFragmentAdded(boolean fragmentAttached) {
    super.setFragmentAdded(fragmentAttached);

    if (_contentController != null) {
      _contentController.setFragmentAdded(fragmentAttached);
    }
  }

  @Override
  void updateFlattenedArticlePosition(int focusArticlePosition) {
    // Only horizontally laid-out articles are positioned. For example, -1 moves navigation to this
    // article's LAST boundary and 2 to its FIRST; 0 leaves it unchanged.
    if (focusArticlePosition != 0 && this._article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
      NavigationController nc = _collectionContext.getNavigationController();

      NavigationController.ArticleBoundary boundary = (focusArticlePosition < 0) ? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST;
      nc.setArticlePosition(_collectionElement, boundary);
    }
  }

  @Override
  void setImmediateVisibility(boolean visible) {
    super.setImmediateVisibility(visible);

    // Forwards only on an actual change; the superclass is still told on every call.
    if (_visibleToUser != visible) {
      _visibleToUser = visible;

      if (_contentController != null) {
        // Pass this on to the content controller
        _contentController.setImmediateVisibility(visible);
      }
    }
  }

  @Override
  void onLifecycleUpdateStarting() {
    if (_contentController != null) {
      _contentController.onLifecycleUpdateStarting();
    }
  }

  @Override
  void updateWindowSize(WindowSize size) {
    // Without a content controller the page takes one vertical slice of the window; otherwise the
    // content controller sizes its own share.
    if (_contentController == null) {
      size.consumeVerticalSlice();
    } else {
      _contentController.updateWindowSize(size);
    }
  }

  @Override
  boolean addMemoryEstimate(WindowLocation location) {
    boolean retVal = false;

    // A page without a content controller adds no estimate of its own and reports true.
    if (_contentController == null) {
      retVal = true;
    } else {
      retVal = _contentController.addMemoryEstimate(location);
    }

    return retVal;
  }

  @Override
  void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
    if (_contentController != null) {
      _contentController.setContentLifecycle(location, state);
    }
  }

  @Override
  boolean hasFinishedDownloading() {
    // Counts as finished once a content controller exists, not when the download operation
    // completes.
    return _contentController != null;
  }

  @Override
  boolean hasFinishedLoading() {
    // True once the ready handler has marked the element ready; it becomes false again if previews
    // are depleted.
    return (this._collectionElement != null && this._collectionElement.isReady());
  }

  @Override
  void setPreventContentLoading(boolean prevent) {
    // The old flag is captured before the superclass changes it. Only a switch from prevented to
    // allowed posts a redisplay: true then false triggers one, false then false does not.
    boolean hadLoadingContent = _preventContentLoading;
    super.setPreventContentLoading(prevent);

    if (hadLoadingContent && !prevent) {
      _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
    }
  }

  @Override
  protected String getSplashScreenTitle() {
    return _article.getTitle();
  }

  @Override
  protected String getPaywallTitle() {
    return _article.getTitle();
  }

  @Override
  protected String getAuthor() {
    return _article.getAuthor();
  }

  @Override
  public void setArticleScaleToDefault() {
    if (_contentController != null) {
      _contentController.setContentScaleToDefault();
    }
  }

  @Override
  public EntityView getView() {
    return _articleView;
  }

  @Override
  public Bundle onSaveInstanceState() {
    // A Bundle is created only to nest the content controller's state, so the result stays null
    // when the superclass returns null and there is no controller.
    Bundle outState = super.onSaveInstanceState();

    if (_contentController != null) {
      if (outState == null) {
        outState = new Bundle();
      }

      // The key must match the one read in onRestoreInstanceState.
      outState.putBundle("content_controller_state", _contentController.onSaveInstanceState());
    }

    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "ArticleViewController(%x).onSaveInstanceState(%x)", this.hashCode(), outState != null ? outState.hashCode() : 0);
    return outState;
  }

  @Override
  public void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);

    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "ArticleViewController(%x).onRestoreInstanceState(%x)", this.hashCode(), inState != null ? inState.hashCode() : 0);

    // State is restored only into a content controller that already exists; nested state arriving
    // before one is created is not applied.
    if (_contentController != null && inState != null) {
      _contentController.onRestoreInstanceState(inState.getBundle("content_controller_state"));
    }
  }
}
