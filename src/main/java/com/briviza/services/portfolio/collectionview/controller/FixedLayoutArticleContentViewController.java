package com.briviza.services.portfolio.collectionview.controller;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.LayoutType;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.FixedLayoutTileHelper.TileLoadState;
import com.briviza.services.portfolio.content.ContentFactory;
import com.briviza.services.portfolio.content.ContentReadyHandler;
import com.briviza.services.portfolio.content.CrossfadeView;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.content.OnImmediateScreenChangeListener;
import com.briviza.services.portfolio.content.ScrollView2D;
import com.briviza.services.portfolio.content.ScrollView2D.Direction;
import com.briviza.services.portfolio.content.ScrollView2D.ScrollListener;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle.ReadyState;
import com.briviza.services.portfolio.content.overlays.IOverlayDataStore;
import com.briviza.services.portfolio.content.overlays.IOverlayView;
import com.briviza.services.portfolio.content.overlays.OverlayFactory;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ArticleScrollPosition;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Tile;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Controller for FIXED_LAYOUT articles.
 *
 * A FIXED_LAYOUT article contains a non-scrollable view with a series of background images
 * and overlays. A scrollview is used for panning and scaling the content. Each image is
 * not necessarily the exact width/height of the content view. Overlays may be drawn on top
 * of background images.
 *
 * @see com.briviza.services.portfolio.model.Article
 * @see com.briviza.services.portfolio.articlemodel.Overlay
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController implements ScrollListener, IOverlayDataStore {
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    ChromeCustomization _chromeCustomization;

    private final DynamicContentContext _contentContext;
    private final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private ScrollView2D _scrollView = null;
    private final FixedLayoutTileHelper[] _tileStatus;
    private final Map<Tile, CrossfadeView> _assetViews = new HashMap<Tile, CrossfadeView>();
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<Overlay, OverlayContentRef>();
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<Tile, ContentReadyHandler>();
    private final Set<Tile> _visibleTiles = new HashSet<Tile>();
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
    private boolean _articleIsSmoothscrolling;
    private boolean _articleIsHorizontal;
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private final boolean _fillScreen;
    private final Set<Overlay> _previouslyLoadedOverlays;
    private final Set<Overlay> _previouslyEstimatedOverlays;
    private WindowSize _windowSize = null;
    private final int[] _windowTileRange = new int[] {-1, -1};
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
    private Dimension _maxDimension = Dimension.NULL;
    private float _anchorScale = 1.0f;
    private final Signal.Handler<Void> _fragmentStartedHandler;

    /**
     * Create a new fixed layout controller. Note that manual focus and visibility calculations
     * are necessary, because the controller's fragment is always focused and visible. However,
     * the content may be focused or visible or not - depending on the article's index.
     * <p/>
     * Order of calls to receive memory estimates: <ul>
     * <li>updateWindowSize() is called, displaying the maximum size we may consume.</li>
     * <li>onLifecycleUpdateStarting() is called, preparing the controller for new calls.</li>
     * <li>setContentLifecycle() is called with the window location that we are estimating for.</li>
     * <li>addMemoryEstimate() is called with the same window location and state.</li></ul>
     *
     * @param collectionContext the collection context.
     * @param contentContext the dynamic content context.
     * @param distanceFromFocusArticle the distance we are from the focus article.
     * @param visibleToUser true if the content is visible to the user.
     * @param signalFactory to create signal references.
     */
    public FixedLayoutArticleContentViewController(
            final CollectionContext collectionContext,
            final DynamicContentContext contentContext,
            int distanceFromFocusArticle,
            boolean visibleToUser,
            final SignalFactory signalFactory,
    final CollectionEvents collectionEvents, final ArticleEvents articleEvents) {
        super(collectionContext, signalFactory);

        if (collectionContext == null || contentContext == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Injection must happen before _preferencesService is used below and before _viewFactory
        // is used in initContentViews.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _article = (Article) contentContext.getDynamicContent();
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _tileStatus = new FixedLayoutTileHelper[_article.getTiles().size()];

        for (Tile tile : _article.getTiles()) {
            // The array is indexed by tile.index, so each index must be distinct and lie in
            // 0..size-1. An index at or past the size throws ArrayIndexOutOfBoundsException.
            _tileStatus[tile.index] = new FixedLayoutTileHelper(tile);
        }

        _articleIsSmoothscrolling = _article.isSmoothscrolling();
        _articleIsHorizontal = _article.getLayoutPolicy() == LayoutType.HORIZONTAL;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        _fillScreen = _preferencesService.getBoolean("EnableArticleFillScreen", false);
        _previouslyLoadedOverlays = new HashSet<Overlay>();
        _previouslyEstimatedOverlays = new HashSet<Overlay>();

        initContentViews();

        // set up scroll/view binding
        // keep track of our scroll position as it changes and if force is used, we need to regather our calculations
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);

        // Our fragment always has focus, so some events (like fragmentStarted)
        // will fire when our index is not in focus. We need to keep track for manual focus.
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };

        // This handler and _positionChangedHandler are removed in unloadController. Otherwise the
        // fragment and the collection element keep calling into an unloaded controller.
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        // An article created while already in focus is tracked at once, without waiting for the
        // next fragment start.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    private void initContentViews() {
        // create the scroll view
        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
        _scrollView.addScrollListener(this);

        boolean enableScaling = _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.RASTER);
        _scrollView.setScalingEnabled(enableScaling);
        _scrollView.setDoubletapEnabled(enableScaling);

        Collection collection = _contentContext.getCollectionElement().getCollection();
        if(collection != null) {
            _scrollView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
        }
    }

    /**
     * Gets the scroll position for the article for which this controller is responsible.
     * Defaults to {@link ArticleScrollPosition#BEGINNING}.
     */
    private ArticleScrollPosition getScrollPosition() {
        ArticleScrollPosition position = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
        if (position == null) {
            position = ArticleScrollPosition.BEGINNING;
        }
        return position;
    }

    //region ContentViewController
    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        // _maxDimension starts as Dimension.NULL. Scale and layout are recomputed only when a
        // different non-null size arrives.
        if (maxDimensions != null && (_maxDimension == null ||
                !_maxDimension.equals(maxDimensions))) {
            _maxDimension = maxDimensions;

            Dimension articleDimensions = _article.getDimensions();
            if (_fillScreen) {
                // Fill-screen matches the width only. For example, a 1536 px wide screen and a 768
                // px wide article give 2.0, and the height may overflow and scroll.
                _anchorScale = (float) _maxDimension.width / (float) articleDimensions.width;
            } else {
                float widthScale = (float) _maxDimension.width / (float) articleDimensions.width;
                float heightScale = (float) _maxDimension.height / (float) articleDimensions.height;
                // Fit mode picks the smaller ratio so the whole page fits. For example, 1080x1920
                // and 768x1024 give min(1.406, 1.875) = 1.406.
                _anchorScale = Math.min(widthScale, heightScale);
            }

            setScrollDimensionsAndScrollBehavior(_anchorScale);
            scrollToCurrentPosition();
            // With forceUpdate and an unchanged distance and visibility, no focus or unfocus
            // events fire. Only the immediate-visibility pass runs again over the visible tiles.
            setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
        setDistanceFromFocusArticle(distance, visibleToUser, false);
    }

    private void setDistanceFromFocusArticle(int distance, boolean visibleToUser, boolean forceUpdate) {
        if (distance != _distanceFromFocusArticle ||
                _visibleToUser != visibleToUser || forceUpdate) {

            // && binds tighter than ||. Unfocus when leaving distance 0, or when becoming
            // invisible.
            if (_distanceFromFocusArticle == 0 && distance != 0 || _visibleToUser && !visibleToUser) {
                onUnfocus();
            }
            if ((_distanceFromFocusArticle != distance && distance == 0) || (!_visibleToUser && visibleToUser)) {
                onFocus();

                // With this distance change, some of our overlays may need focus.
                for (FixedLayoutTileHelper status : _tileStatus) {
                    IContent content = _assetViews.get(status.tile);
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }

                    for (Overlay overlay : status.tile.overlays) {
                        OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                        if (overlayViewRef != null) {
                            if(overlayViewRef.content != null)
                                overlayViewRef.content.getLifecycleDelegate().onFocus();
                        }
                    }
                }
            }

            // This is updated only after the checks above, so they compare against the old
            // distance.
            _distanceFromFocusArticle = distance;
        }

        // This runs even when the distance is unchanged, so a visibility-only change still reaches
        // the tiles.
        setImmediateVisibility(visibleToUser, forceUpdate);
    }

    @Override
    public void setFragmentAdded(boolean isFragmentAdded) {
        if (_isFragmentAdded != isFragmentAdded) {
            // This is checked before super updates _isFragmentAdded. A focused, visible article
            // whose fragment is removed releases focus from its content.
            if (!isFragmentAdded && (_distanceFromFocusArticle == 0 && _visibleToUser)) {
                onUnfocus();
            }
        }
        super.setFragmentAdded(isFragmentAdded);
    }

    private void onFocus() {
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        if (parentCE != null){
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }
        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    private void onUnfocus() {
        for (FixedLayoutTileHelper status : _tileStatus) {
            IContent content = _assetViews.get(status.tile);
            if (content != null) {
                content.getLifecycleDelegate().onUnfocus();
            }

            for (Overlay overlay : status.tile.overlays) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null) {
                    if(overlayViewRef.content != null)
                        overlayViewRef.content.getLifecycleDelegate().onUnfocus();
                }
            }
        }

        // Overlay data stored through IOverlayDataStore lasts only while the article stays
        // focused.
        _overlayDataStore.clear();

        _contentContext.getCollectionElement().backgroundPersist();
    }

    @Override
    public void unloadController() {
        // The order matters. First persist, then detach the signal handlers, then disable window
        // locations and drop focus and visibility, and only then remove the views and reset the
        // scale.
        _contentContext.getCollectionElement().backgroundPersist();

        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);

        if (_windowSize != null) {
            _windowSize.setLocationsToDisabled();
        }
        // Integer.MAX_VALUE with visibleToUser false makes sure unfocus and the immediate-exit
        // pass run before the tiles are removed.
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
        unloadAndRemoveAllTiles();
        setContentScaleToDefault();
    }

    @Override
    public void onLifecycleUpdateStarting() {
        // These sets are cleared at the start of every lifecycle pass. They make sure an overlay
        // that sits on several tiles is estimated and notified only once per pass.
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

    //endregion ContentViewController

    @Override
    public void updateWindowSize(WindowSize maxSize) {

        ArticleScrollPosition position = getScrollPosition();
        int focusIndex = position.getFocusIndex();

        int minIndex = 0;
        int maxIndex = _tileStatus.length - 1;

        if (_articleIsHorizontal) {
            maxSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, minIndex, maxIndex);
        } else {
            maxSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, minIndex, maxIndex);
        }

        _windowSize = maxSize;

        // If we aren't tracking these tiles, get them out of memory.
        for (FixedLayoutTileHelper status : _tileStatus) {
            switch (status.getLoadState()) {
                case TILE_ASSETS_AND_OVERLAYS:
                    // _windowTileRange[0..1] is the inclusive range of tile indexes kept after
                    // unconsume. Loaded tiles outside it are unloaded now. Tiles inside it wait
                    // for setContentLifecycle.
                    if (status.tile.index < _windowTileRange[0] ||
                            status.tile.index > _windowTileRange[1]) {
                        setTileExitFar(status);
                    }
                    // Else, we are tracking this item and we just finished estimating. Wait for setLifecycleState.
                    break;

                case NONE:
                default:
                    // Already gone
            }
        }
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation location) {
        // An index of -1, or one outside the tiles, estimates nothing and returns true.
        int tileIndex = getTileIndex(location);
        if (tileIndex >= 0 && tileIndex < _tileStatus.length) {
            Tile tile = _tileStatus[tileIndex].tile;
            LifecycleState contentLifecycleProjectState = location.getLifecycleState();

            // create the tile if we have to on the main thread, so we can read its size
            createAndPlaceTile(_tileStatus[tileIndex]);

            // Start tracking memory consumption
            IContent content = _assetViews.get(tile);
            // If the memory manager rejects the tile asset, its entry is removed again and the
            // whole location is reported as not fitting.
            if (content != null && !_memoryManager.addContent(content, location, contentLifecycleProjectState)) {
                _memoryManager.removeContent(content, location, contentLifecycleProjectState);
                return false;
            }

            // Add overlays. If an overlay has been previously loaded on this cycle under a different tile
            // index, don't estimate it twice.
            boolean addedAllOverlays = true;
            List<Overlay> estimatedOverlays = new ArrayList<Overlay>();
            for (Overlay overlay : tile.overlays) {
                // This overlay was already counted under another tile in this pass, so counting it
                // again would double its memory estimate.
                if (_previouslyEstimatedOverlays.contains(overlay)) {
                    continue;
                }
                estimatedOverlays.add(overlay);
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null) {
                    if (overlayViewRef.content != null &&
                            !_memoryManager.addContent(overlayViewRef.content, location, contentLifecycleProjectState)) {
                        addedAllOverlays = false;
                        // After a failure the remaining overlays are not tried. The rollback below
                        // covers every overlay added to estimatedOverlays in this call, including
                        // the one that failed.
                        break;
                    }
                }
            }

            if (!addedAllOverlays) {
                if (content != null) {
                    _memoryManager.removeContent(content, location, contentLifecycleProjectState);
                }
                for (Overlay overlay : estimatedOverlays) {
                    OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                    if (overlayViewRef != null) {
                        if (overlayViewRef.content != null) {
                            _memoryManager.removeContent(overlayViewRef.content, location, contentLifecycleProjectState);
                        }
                    }
                }
                return false;
            }

            // Overlays are recorded only after all of them succeed, so a rejected estimate can be
            // tried again later in the same pass.
            for (Overlay overlay : estimatedOverlays) {
                _previouslyEstimatedOverlays.add(overlay);
            }
        }
        return true; // Return true even on error.
    }

    @Override
    public void setContentLifecycle(WindowLocation location, LifecycleState state) {
        ArticleScrollPosition position = getScrollPosition();
        int focusIndex = position.getFocusIndex();
        int tileIndex = getTileIndex(location);
        // _windowSize must already be set by updateWindowSize, since getTileIndex and the logs
        // dereference it.
        WindowLocation centerWindow = _windowSize.getCenterLocation();
        if (tileIndex == -1) {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s", focusIndex, location, state, centerWindow);
        } else if (!(tileIndex >= 0 && tileIndex < _tileStatus.length)) {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s", tileIndex, focusIndex, location, state, centerWindow);
        } else {
            // If this a smooth scrolling asset that is currently in view, use IN_VIEW instead of NEAR.
            if (
                _articleIsSmoothscrolling &&
                _distanceFromFocusArticle == 0 &&
                tileIndex >= position.getFirstIndex() &&
                tileIndex <= position.getLastIndex()) {
                // In a focused smooth-scrolling article, every tile inside the visible range is
                // treated as on screen, whatever location was passed.
                DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling", Integer.valueOf(tileIndex));
                state = LifecycleState.IN_VIEW;
            } else if (location == WindowLocation.IN_VIEW) {
                state = LifecycleState.IN_VIEW;
            }

            setTileLifecycleState(_tileStatus[tileIndex], state, location);
        }
    }

    /**
     * Gets the tile index associated with a window location.
     *
     * @param location The base window location.
     * @return The tile index associated with a window location for this article. -1 if invalid.
     */
    private int getTileIndex(WindowLocation location) {
        switch (location) {
            case IN_VIEW:
                ArticleScrollPosition position = getScrollPosition();
                return position.getFocusIndex();

            case NEAR_RIGHT:
            case NEAR_LEFT:
            case FAR_RIGHT:
            case FAR_LEFT:
                if (_articleIsHorizontal) {
                    position = getScrollPosition();
                    int focusIndex = position.getFocusIndex();
                    WindowLocation centerWindow = _windowSize.getCenterLocation();
                    // The tile is offset from the focus tile by how many steps this location is
                    // from IN_VIEW compared with the center location. For example, focus 3,
                    // location distance 2 and center distance 1 give tile 4. The result may be
                    // negative or past the last tile, so callers check the range.
                    int distanceAway = location.getDistanceFromInView() - centerWindow.getDistanceFromInView();
                    return focusIndex + distanceAway;
                } else if (_windowSize.getCenterLocation() == location) {
                    // If we are not horizontal and this is the center location, it maps to the focus tile.
                    position = getScrollPosition();
                    return position.getFocusIndex();
                }
                return -1;

            case NEAR_DOWN:
            case NEAR_UP:
            case FAR_DOWN:
            case FAR_UP:
                if (!_articleIsHorizontal) {
                    position = getScrollPosition();
                    int focusIndex = position.getFocusIndex();
                    WindowLocation centerWindow = _windowSize.getCenterLocation();
                    int distanceAway = location.getDistanceFromInView() - centerWindow.getDistanceFromInView();
                    return focusIndex + distanceAway;
                }
                return -1;

            default:
                // Any other location is a programming error.
                throw new IllegalArgumentException("Unhandled window location " + location);
        }
    }

    private void setTileLifecycleState(FixedLayoutTileHelper status, LifecycleState state, WindowLocation location) {
        switch (state) {
            case EXIT_FAR:
            case OUTSIDE:
                setTileExitFar(status);
                break;

            case FAR:
                createAndPlaceTile(status);
                setTileFar(status, location);
                break;

            case NEAR:
                // Create tile on the main thread, so we can measure the size.
                // Add it to the hierarchy.
                createAndPlaceTile(status);
                setTileNear(status, location);
                break;

            case IN_VIEW:
                // Create tile on the main thread, so we can measure the size.
                // Add it to the hierarchy.
                createAndPlaceTile(status);
                setTileInView(status);
                break;

            default:
                // Note: possibly the end state of garbage collection after we have count = 0
        }
    }

    @Override
    public void setImmediateVisibility(boolean visibleToUser) {
        setImmediateVisibility(visibleToUser, false);
    }

    private void setImmediateVisibility(boolean visibleToUser, boolean forceUpdate) {
        if (_visibleToUser != visibleToUser || forceUpdate) {
            _visibleToUser = visibleToUser;

            ArticleScrollPosition position = getScrollPosition();
            int firstTileIndex = position.getFirstIndex();
            int lastTileIndex = position.getLastIndex();

            if (_visibleToUser) {
                // Create the tiles we are being scrolled to and fire immediate enter.
                for (int i = firstTileIndex; i <= lastTileIndex && i < _tileStatus.length; ++i) {
                    Tile tile = _tileStatus[i].tile;
                    // The tile is created before the enter notice so its views exist to receive
                    // it.
                    if (_tileStatus[i].getLoadState() != TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                        createAndPlaceTile(_tileStatus[i]);
                    }
                    tileImmediateScreenEnter(tile);
                }
            } else {
                // Fire immediate exit on the views we are exiting.
                for (int i = firstTileIndex; i <= lastTileIndex && i < _tileStatus.length; ++i) {
                    Tile tile = _tileStatus[i].tile;
                    // Unloaded tiles have no views to notify.
                    if (_tileStatus[i].getLoadState() != TileLoadState.NONE) {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
    }

    //region ContentView

    /**
     * Sets the current content scale to the default scale for this content view controller.
     */
    @Override
    public void setContentScaleToDefault() {
        if (_scrollView != null) {
            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "setContentScaleToDefault on %s", _article.getName());
            _scrollView.setScaleToDefault();
        }
    }
    //endregion ContentView

    /**
     * Uses our Article model to configure scroll bar settings, scroll boundaries and scaling bounds.
     *
     * TODO: Remove assumption: we assume Article tiles are all the same width/height dimensions
     * as the Article dimensions.
     */
    private void setScrollDimensionsAndScrollBehavior(float scale) {
        Dimension dimensions = _article.getDimensions();
        List<Tile> tiles = _article.getTiles();

        int fullWidth;
        int fullHeight;
        int maxVerticalChunkCount;
        int maxHorizontalChunkCount;

        if (_articleIsHorizontal) {
            // Horizontal tiles sit side by side. For example, 4 tiles of 768x1024 span 3072x1024.
            fullWidth = tiles.size() * dimensions.width;
            fullHeight = dimensions.height;
            maxVerticalChunkCount = 1;
            maxHorizontalChunkCount = _tileStatus.length;
        } else {
            fullWidth = dimensions.width;
            if (_articleIsSmoothscrolling) {
                // TODO: use layout height if available
                fullHeight = tiles.isEmpty() ? 0 : tiles.get(tiles.size() - 1).bounds.bottom;
            } else {
                fullHeight = tiles.size() * dimensions.height;
            }
            maxVerticalChunkCount = _tileStatus.length;
            maxHorizontalChunkCount = 1;
            _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        }

        // Some speed tricks exist in the ScrollView if it knows the maximum chunk count
        // allowed for an axis. If we report a larger chunk size, this is respected.
        // TODO: Decouple article chunk count from tile count.
        float horizontalChunkCount = Math.min((float)fullWidth / (float)dimensions.width, maxHorizontalChunkCount);

        // TODO: Decouple this calculation from FIXED SMOOTH article.
        // The height for each tile is undefined, so we can enforce a maximum set of chunks
        // to drive some optimizations in the ScrollView.
        float verticalChunkCount = Math.min((float)fullHeight / (float)dimensions.height, maxVerticalChunkCount);

        // if it isn't smooth scrolling, don't use the default snapping type
        ScrollView2D.SnappingType snappingType = ScrollView2D.SnappingType.NONE;
        // Paged snapping applies only to non-smooth articles without fill-screen.
        if (!_articleIsSmoothscrolling) {
            if (!_fillScreen) {
                if (_articleIsHorizontal) {
                    snappingType = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
                } else {
                    snappingType = ScrollView2D.SnappingType.VERTICAL_ONLY;
                }
            }
        }

        _scrollView.setDimensionsOfScrollableContent(
            snappingType,
            dimensions.width, horizontalChunkCount,
            dimensions.height, verticalChunkCount, true);

        // TODO: make strategy for supporting siblings or forward this bind on content view.
        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // For example, 768x1024 at scale 1.406 lays out as 1080x1440, centered in the parent.
        int scaledWidth = Math.round((float)dimensions.width * scale);
        int scaledHeight = Math.round((float)dimensions.height * scale);

        // resize content view
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(params);
        // _maxDimension is read here, so this must run only after it has been assigned in
        // setMaxDimensions.
        _scrollView.setScalingFactor(scale, scale, new Rect(0, 0, _maxDimension.width, _maxDimension.height), true);
    }

    /*
    * Takes the index on the ArticleScrollPosition and scrolls the ScrollListener
    * to that position and orientation.
    */
    private void scrollToCurrentPosition() {
        // The offset applies along the article's single scroll axis. The other axis stays at 0.
        int offset = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);

        int scrollX;
        if (_articleIsHorizontal) {
            scrollX = offset;
        } else {
            scrollX = 0;
        }

        int scrollY;
        if (_articleIsHorizontal) {
            scrollY = 0;
        } else {
            scrollY = offset;
        }

        _scrollView.scrollToScaledPosition(scrollX, scrollY, false, true);
    }

    //region ScrollListener

    /*
    * Update the ArticleScrollPosition with new values based on the new
    * scroll state and its distance to the articles beginning.
    */
    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
        int unscaledScrollPosition;
        int firstTileIndex;
        int lastTileIndex;
        if (_articleIsHorizontal){
            unscaledScrollPosition = x;
            firstTileIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            lastTileIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        } else {
            unscaledScrollPosition = y;
            firstTileIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
            lastTileIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        }

        // TODO: examine if it is important to take the viewport into account
        // to calculate the focus index so it corresponds more closely to the
        // scrolling direction.
        //
        ArticleScrollPosition position = getScrollPosition();
        int previousFocusIndex = position.getFocusIndex();
        int nextFocusIndex = previousFocusIndex;

        // Focus moves only when the viewport has left the old focus tile entirely. With previous
        // focus 2: viewport 3..4 gives 3, viewport 0..1 gives 1, and viewport 1..3 keeps 2.
        if (firstTileIndex >= previousFocusIndex && lastTileIndex > previousFocusIndex) {
            nextFocusIndex = firstTileIndex;
        } else if (firstTileIndex < previousFocusIndex && lastTileIndex <= previousFocusIndex) {
            nextFocusIndex = lastTileIndex;
        }

        // update the position. set caller to this instance so we don't cycle over our handlers
        _contentContext.getCollectionElement().setScrollPosition(
                new ArticleScrollPosition(unscaledScrollPosition, firstTileIndex, lastTileIndex, nextFocusIndex),
                new NavigationController.ScrollDescriptor(this, false), false);
    }

    @Override
    public void onScrollEnd(Direction x, Direction y) {
        // Only the end of a vertical scroll is tracked.
        if (y == Direction.UP || y == Direction.DOWN) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }
    //endregion ScrollListener

    /*
    * Called when scroll position updates, but tiles have not been created yet.
    * This makes sure that any visibility changes are reported, allowing content
    * to cancel dependent work.
    *
    * oldValue the position prior to this change.
    * newValue the position of the change.
    */
    // TODO: consumer this into a window estimate.
    private void handleImmediateVisibilityChange(ArticleScrollPosition oldValue, ArticleScrollPosition newValue) {
        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "handleImmediateVisibilityChange on %s", _article.getName());
        // A negative index means no known visible range, so no enter or exit notices are sent.
        if (oldValue.getFirstIndex() >= 0 && oldValue.getLastIndex() >= 0 &&
                newValue.getFirstIndex() >= 0 && newValue.getLastIndex() >= 0) {
            // This holds the indexes visible last time. Indexes still visible are removed in the
            // loop, and those left over are exited below.
            Set<Integer> lastWindowIndexes = (Set<Integer>) _lastVisibleWindowSet.clone();
            Range<Integer> oldVisibleRange = Range.closed(oldValue.getFirstIndex(), oldValue.getLastIndex());

            // Build the next window set so we know which ones to exit at the end of this call.
            _lastVisibleWindowSet.clear();

            for (int i = newValue.getFirstIndex(); i <= newValue.getLastIndex(); ++i) {
                lastWindowIndexes.remove(i);
                _lastVisibleWindowSet.add(Integer.valueOf(i));

                // Only tiles newly in range get an enter notice. Tiles already visible in the old
                // range are skipped.
                if (!oldVisibleRange.contains(i) && i < _tileStatus.length) {
                    Tile tile = _tileStatus[i].tile;
                    if (_tileStatus[i].getLoadState() != TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                        createAndPlaceTile(_tileStatus[i]);
                    }
                    tileImmediateScreenEnter(tile);
                }
            }

            // Tiles existing at this point will be exited.
            for (Integer index : lastWindowIndexes) {
                // Indexes past the last tile are ignored.
                if (index < _tileStatus.length) {
                    Tile tile = _tileStatus[index.intValue()].tile;
                    if (_tileStatus[index.intValue()].getLoadState() != TileLoadState.NONE) {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
    }

    private void createAndPlaceTileOverlays(Tile tile) {
        // Iterate our overlays in reverse order. The back of the list is considered the top.
        int zLevel = -1;
        // Overlays are placed from the back of the list (topmost) to the front, each taking the
        // child index the previous one got. For overlays A, B, C on a content view with n
        // children: C goes in at n, B is inserted at n (C moves to n+1), and A is inserted at n.
        // The list order A, B, C is kept from bottom to top.
        for (int i = tile.overlays.size() - 1; i >= 0; --i) {
            Overlay overlay = tile.overlays.get(i);
            int resultlevel = createAndPlaceOverlay(overlay, zLevel);
            if(resultlevel != -1) {
                zLevel = resultlevel;
            }
        }
    }

    private void createAndPlaceTile(FixedLayoutTileHelper status) {
        switch (status.getLoadState()) {
            case NONE:
                // Construct our tile views on the main thread.
                createAndPlaceTileAsset(_article, status, true);
                createAndPlaceTileOverlays(status.tile);
                // The state is set even if the asset or some overlays came back null, so creation
                // is not retried until the tile exits far.
                status.setLoadState(TileLoadState.TILE_ASSETS_AND_OVERLAYS);
                break;

            case TILE_ASSETS_AND_OVERLAYS:
                // Nothing to do.
                break;

            default:
                // Note: Possibly there is an update to the overlay set?
        }
    }

    /**
     * Called when we have gone into view. If we weren't preloaded, we have to create and place
     * the tiles before we fire this callback.
     *
     * @param status the tile helper.
     */
    private void setTileInView(FixedLayoutTileHelper status) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) InView: %s", _article.getId(), status.tile.index, status.tile.content.uri);

        IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onInView();
        }

        for (Overlay overlay : status.tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);

            // Skip only when this pass already handled the overlay and it is already IN_VIEW. An
            // overlay first reached through a NEAR or FAR tile still gets onInView here.
            if (_previouslyLoadedOverlays.contains(overlay) && overlayViewRef != null &&
                    overlayViewRef.content.getLifecycleDelegate().getLifecycleState() ==
                            LifecycleState.IN_VIEW) {
                // No need to notify unless we haven't called onInView on this delegate.
                // This can happen if this overlay is on multiple tiles.
                continue;
            }

            if (overlayViewRef != null) {
                if(overlayViewRef.content != null)
                    overlayViewRef.content.getLifecycleDelegate().onInView();
            }
            _previouslyLoadedOverlays.add(overlay);
        }
        registerReadyListeners(status.tile);
    }

    /**
     * Called when our tile has entered the border cache. If we weren't preloaded (most likely),
     * we have to create and place the tiles before we fire this callback.
     *
     * @param status the tile helper.
     */
    private void setTileNear(FixedLayoutTileHelper status, WindowLocation location) {
        int subPriority = location.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, location, status.tile.content.uri, Integer.valueOf(subPriority));

        IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onNear(subPriority, location);
        }

        for (Overlay overlay : status.tile.overlays) {
            // Once this pass has handled an overlay, a lower-priority notice from another tile
            // must not downgrade it.
            if (_previouslyLoadedOverlays.contains(overlay)) {
                // Note: We don't need to check for state NEAR here. We are
                // guaranteed the states only go downward, and NEAR is lower priority
                // than IN_VIEW.
                continue;
            }

            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null) {
                overlayViewRef.content.getLifecycleDelegate().onNear(subPriority, location);
            }
            _previouslyLoadedOverlays.add(overlay);
        }
        registerReadyListeners(status.tile);
    }

    /**
     * Called when our tile has entered the preload cache. If we weren't preloaded, we have to
     * create and place the tiles before we fire this callback. If we were already in the
     * border cache, our tiles will be loaded and we will get an onFar.
     *
     * @param status the tile helper.
     */
    private void setTileFar(FixedLayoutTileHelper status, WindowLocation location) {
        int subPriority = location.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, location, status.tile.content.uri, Integer.valueOf(subPriority));

        IContent content = _assetViews.get(status.tile);
        if (content != null) {
            content.getLifecycleDelegate().onFar(subPriority, location);
        }

        for (Overlay overlay : status.tile.overlays) {
            if (_previouslyLoadedOverlays.contains(overlay)) {
                // Note: We don't need to check for state FAR here. We are
                // guaranteed the states only go downward, and FAR is lower priority
                // than IN_VIEW and NEAR.
                continue;
            }

            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null) {
                overlayViewRef.content.getLifecycleDelegate().onFar(subPriority, location);
            }
            _previouslyLoadedOverlays.add(overlay);
        }
        registerReadyListeners(status.tile);

    }

    private void setTileExitFar(FixedLayoutTileHelper status) {
        // Clean up visual references.
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ExitFar: %s", _article.getId(), status.tile.index, status.tile.content.uri);

        // This tile might not have been loaded
        if (_assetViews.containsKey(status.tile)) {
            unregisterReadyListeners(status.tile);
            removeAndUnloadTileAsset(status.tile);

            for (Overlay overlay : status.tile.overlays) {
                // This only lowers the reference count. An overlay shared with a tile that is
                // still loaded stays attached until the last such tile exits.
                removeAndUnloadOverlay(overlay);
            }
            status.setLoadState(TileLoadState.NONE);
        }
    }

    private void tileImmediateScreenEnter(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateEnter: %s", _article.getName(), tile.index, tile.content.uri);

        IContent content = _assetViews.get(tile);
        if (content != null) {
            if(content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
            }
        }

        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null) {
                if(overlayViewRef.content instanceof OnImmediateScreenChangeListener) {
                    ((OnImmediateScreenChangeListener) overlayViewRef.content).onImmediateScreenEnter();
                }
            }
        }
    }

    private void tileImmediateScreenExit(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateExit: %s", _article.getName(), tile.index, tile.content.uri);

        IContent content = _assetViews.get(tile);
        if (content != null) {
            if(content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
            }
        }

        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null) {
                if(overlayViewRef.content instanceof OnImmediateScreenChangeListener) {
                    ((OnImmediateScreenChangeListener) overlayViewRef.content).onImmediateScreenExit();
                }
            }
        }
    }

    void unloadAndRemoveAllTiles() {
        _previouslyLoadedOverlays.clear();
        // The keys are copied first because setTileExitFar removes entries from _assetViews.
        // Iterating the live key set while it shrinks would throw ConcurrentModificationException.
        Tile[] tiles = new Tile[_assetViews.size()];
        _assetViews.keySet().toArray(tiles);
        for(Tile tile : tiles) {
            setTileExitFar(_tileStatus[tile.index]);
        }

        if (!_assetViews.isEmpty() ||
                !_overlayViews.isEmpty() ||
                !_contentReadyHandlers.isEmpty() ||
                !_visibleTiles.isEmpty()) {
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Article controller failed to cleanup and remove all content. %s - %d/%d/%d/%d",
                    _article.getId(),
                    Integer.valueOf(_assetViews.size()),
                    Integer.valueOf(_overlayViews.size()),
                    Integer.valueOf(_contentReadyHandlers.size()),
                    Integer.valueOf(_visibleTiles.size()));
            _assetViews.clear();
            _overlayViews.clear();
            for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }

    //region view construction and destruction

    /**
     * Creates and adds the tile asset view for the given tile, if not already present.
     * <p/>
     * This method must be called from the main thread.
     *
     * @param article the article owning the tile.
     * @param status the tile helper.
     * @param foregroundViewEnabled whether the asset's foreground view is enabled.
     */
    private void createAndPlaceTileAsset(Article article, FixedLayoutTileHelper status, boolean foregroundViewEnabled) {
        Tile tile = status.tile;
        if (!_assetViews.containsKey(tile)) {
            // TODO: Enforce that content is pulled to correct scale with context.
            CrossfadeView assetContent = _contentFactory.contentForTile(_collectionContext, article, tile, _anchorScale);
            // The entry is stored even when the factory returns null. The tile then counts as
            // loaded: it is not created again, and setTileExitFar still finds the key and resets
            // the tile.
            _assetViews.put(tile, assetContent);
            if (assetContent != null) {
                // The blocker keeps the asset hidden until the tile's ready handler calls
                // showContent.
                assetContent.getLifecycleDelegate().addVisibilityBlocker(this);
                assetContent.setForegroundEnabled(foregroundViewEnabled);
                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
                View contentView = assetContent.getView();

                // Page numbers in the content description start at 1.
                int pageNumber = tile.index + 1;
                String page = _collectionContext.getActivity().getString(R.string.accessibilityPage);
                String title = _article.getTitle();
                String contentDesc;
                if (title != null && !title.isEmpty()) {
                    contentDesc = title + ", " + page + " " + pageNumber;
                } else {
                    contentDesc = page + " " + pageNumber;
                }

                contentView.setContentDescription(contentDesc);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
                params.leftMargin = tile.bounds.left;
                params.topMargin = tile.bounds.top;
                // The asset is inserted at index 0 so it stays behind every overlay.
                _scrollView.addView(contentView, 0, params);

                // Content created while the article is in focus gets focus at once, because the
                // earlier focus pass did not see it.
                if (_distanceFromFocusArticle == 0 && !assetContent.getLifecycleDelegate().isFocused()) {
                    assetContent.getLifecycleDelegate().onFocus();
                }
            }
        }
    }

    /**
     * Removes and unloads the TileView for the image at the given @link{Tile}.
     * <p/>
     * This method must be called from the main thread.
     */
    private void removeAndUnloadTileAsset(Tile tile) {
        if (_assetViews.containsKey(tile)) {
            DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

            IContent content = _assetViews.get(tile);
            if (content != null) {
                _scrollView.removeView(content.getView());
                content.getLifecycleDelegate().onExitFar();
            }
            _assetViews.remove(tile);
        }
    }

    //endregion view construction and destruction

    //region overlay construction and destruction

    /**
     * Creates and adds the OverlayView for the given overlay, or increments its reference
     * count if it already exists.
     * <p/>
     * This method must be called from the main thread.
     *
     * @param overlay the @link{Overlay} to create an OverlayView for.
     * @param zLevel the z level to start the search for the insertion index into scroll view.
     * Note that the index of scrollview may be different than our z levels. We assume a list is used
     * for the z comparison.
     * @return the zposition, or -1 if none was inserted. It is safe to call indexOfChild(scrollview)
     * on the return value
     */
    private int createAndPlaceOverlay(Overlay overlay, int zLevel) {
        // -1 means append on top, and any larger value is a child index.
        if (zLevel < -1) {
            throw new IllegalArgumentException("Unsupported z level " + zLevel);
        }

        if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef ref = _overlayViews.get(overlay);
            ref.refCount++;
            // Note that the overlay z position is analogy to tile z position.
            zLevel = _scrollView.getContentView().indexOfChild(ref.content.getView());
        } else {
            IOverlayView content = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScale, this);
            if (content == null) {
                zLevel = -1;
            } else {
                if (overlay.bounds == null) {
                    DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Overlay bounds were null for overlay %s", overlay.id);
                    zLevel = -1;
                } else {
                    View contentView = content.getView();
                    content.getLifecycleDelegate().addVisibilityBlocker(this);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
                    params.leftMargin = overlay.bounds.left;
                    params.topMargin = overlay.bounds.top;
                    contentView.setLayoutParams(params);

                    if (zLevel == -1) {
                        // With no index requested, the overlay goes on top of all current
                        // children.
                        zLevel = _scrollView.getContentView().getChildCount();
                    }
                    _scrollView.addView(contentView, zLevel);

                    if (_distanceFromFocusArticle == 0 && !content.getLifecycleDelegate().isFocused()) {
                        content.getLifecycleDelegate().onFocus();
                    }
                    OverlayContentRef ref = new OverlayContentRef(content);
                    _overlayViews.put(overlay, ref);
                }
            }
        }
        return zLevel;
    }

    /**
     * Removes and unloads the OverlayView for the image at the given @link{Overlay}.
     * <p/>
     * This method must be called from the main thread.
     */
    private void removeAndUnloadOverlay(Overlay overlay) {
        if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
            overlayContentRef.refCount--;

            // The view is detached only when the last tile using this overlay releases it.
            if (overlayContentRef.refCount < 1) {
                IOverlayView content = overlayContentRef.content;
                _scrollView.removeView(content.getView());
                _overlayViews.remove(overlay);

                content.getLifecycleDelegate().onExitFar();
            }
        }
    }
    //endregion overlay construction and destruction

    //region content view readiness
    private void registerReadyListeners(final Tile tile) {
        // The asset may be null if the tile has no asset.
        if (!_contentReadyHandlers.containsKey(tile)) {
            // The listener keeps this asset instance. If the asset is recreated, the handler must
            // be registered again.
            final IContent tileContent = _assetViews.get(tile);
            List<IContent> contentList = new ArrayList<IContent>();
            if (tileContent != null) {
                contentList.add(tileContent);
            }

            for (Overlay overlay : tile.overlays) {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null) {
                    contentList.add(ref.content);
                }
            }

            ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object key) {
                    Tile tile = (Tile)key;
                    FixedLayoutArticleContentViewController.this.showContent(tile, tileContent);
                }

                @Override
                public void onHideContent(Object key) {
                    Tile tile = (Tile)key;
                    FixedLayoutArticleContentViewController.this.hideContent(tile, tileContent);
                }
            };

            // showContent fires only once all of the tile's content reaches ReadyState.FULL.
            ContentReadyHandler handler = new ContentReadyHandler(tile, contentList, listener,
                ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, handler);
        }
    }

    private void unregisterReadyListeners(Tile tile) {
        ContentReadyHandler handler = _contentReadyHandlers.remove(tile);
        if (handler != null) {
            handler.setEnabled(false);
        }
        // Removing the tile lets a later showContent for the same tile run again.
        _visibleTiles.remove(tile);
    }

    private void showContent(Tile tile, IContent tileContent) {
        // Repeated ready callbacks do not remove the visibility blockers twice.
        if (!_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "showContent: tile=%d", Integer.valueOf(tile.index));
            _visibleTiles.add(tile);

            if (tileContent != null) {
                tileContent.getLifecycleDelegate().removeVisibilityBlocker(this);
            }

            for (Overlay overlay : tile.overlays) {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null) {
                    if(ref.content != null)
                        ref.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }

            // If we've made it here, we've either blocked on all good tiles (ideal)
            // or we've raced, finalized the window, and this tile's next visibility event
            // is about to be on.
            setReadyToDisplay(true);
        }
    }

    private void hideContent(Tile tile, IContent tileContent) {

        if (_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "hideContent: tile=%d, article=%d", Integer.valueOf(tile.index), _article.getId());
            _visibleTiles.remove(tile);

            if (tileContent != null) {
                tileContent.getLifecycleDelegate().addVisibilityBlocker(this);
            }

            for (Overlay overlay : tile.overlays) {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                // Only block visibility if we are not used in other views.
                if (contentRef != null && contentRef.content != null && contentRef.refCount == 1) {
                    contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
                }
            }
        }
    }
    //endregion content view readiness

    @Override
    public View getView() {
        return _scrollView;
    }

    //region IOverlayDataStore
    @Override
    public void storeDataForOverlay(Overlay key, Object data) {
        // Storing null removes the entry.
        if (data != null) {
            _overlayDataStore.put(key, data);
        } else {
            _overlayDataStore.remove(key);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay key) {
        return _overlayDataStore.get(key);
    }

    //endregion

    private static final class OverlayContentRef {
        /**
         * The count starts at 1 for the tile that created the overlay.
         */
        public int refCount = 1;
        public final IOverlayView content;

        OverlayContentRef(IOverlayView overlayContent) {
            content = overlayContent;
        }
    }

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> change : data) {
                if ("scrollPosition".equals(change.getPropertyName())) {
                    ArticleScrollPosition oldValue = (ArticleScrollPosition) change.getOldValue();
                    ArticleScrollPosition newValue = (ArticleScrollPosition) change.getNewValue();

                    // A null position is treated as the beginning.
                    if (newValue == null) {
                        newValue = ArticleScrollPosition.BEGINNING;
                    }
                    if (oldValue == null) {
                        oldValue = ArticleScrollPosition.BEGINNING;
                    }

                	if (newValue.getOptions() != null) {
                        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Scroll position changed. %s on %s",
                                newValue.getOptions(), _article.getName());
                    }

                    // The cast needs every scrollPosition change to carry a
                    // NavigationController.ScrollDescriptor as its origin.
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
                    // Only changes that came from elsewhere (navigation, restore) reposition the
                    // view. Any running fling or animation is stopped first.
                    if (desc.caller != FixedLayoutArticleContentViewController.this) {
                        // interrupt this scroll and automatically update to reflect new position
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }

                    // Manual recalculation has been requested, reset the scale.
                    if (newValue.getOptions() ==
                            ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
                        // The scale is reset, and the position is read again so the visibility
                        // checks use the recalculated offset.
                        setContentScaleToDefault();
                        // We still need to perform box calculations based on this new offset.
                        newValue = getScrollPosition();
                    }

                    // Smooth-scrolling articles react when the visible tile window changes. Paged
                    // articles react only when the focus tile changes.
                    boolean smoothScrollIntervalChange = _articleIsSmoothscrolling &&
                            !oldValue.equalsIntervalIndexWindow(newValue);

                    boolean immediateVisibilityChange = !_articleIsSmoothscrolling &&
                            oldValue.getFocusIndex() != newValue.getFocusIndex();

                    if (smoothScrollIntervalChange || immediateVisibilityChange) {
                        handleImmediateVisibilityChange(oldValue, newValue);

                        // The memory manager recomputes its windows only after the tiles now on
                        // screen have been created and told.
                        _memoryManager.onLifecycleWindowsInvalidated();
                    }
                }
            }
        }
    };
}
