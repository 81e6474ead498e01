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
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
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
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Controller for articles that are neither HTML nor fit to screen: PDF pages shown at the width of
 * the view, one below the other, in a vertically scrolling {@link ScrollView2D}.
 * <p/>
 * A page scaled to the view's width may be many screens high, so each PDF tile is split into
 * sub-page regions one viewport high. A sub-page is the unit that is created, estimated, loaded
 * and unloaded; the window of loaded sub-pages follows the scroll position. A tile whose content
 * is not a PDF stays one region. The article's {@link ArticleScrollPosition} keeps the unscaled
 * pixel offset and the indexes of the tiles (pages) in view, as for fixed-layout articles, so
 * navigation to a page works the same way. Links on the pages are handled by the PdfAssetView of
 * each region.
 *
 * @see FixedLayoutArticleContentViewController
 */
public class PdfFitWidthArticleContentViewController extends AbstractArticleContentViewController implements ScrollListener {
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    ChromeCustomization _chromeCustomization;

    private final DynamicContentContext _contentContext;
    private final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    /**
     * The article's tiles by tile index.
     */
    private final Tile[] _tiles;
    private ScrollView2D _scrollView = null;
    /**
     * The sub-pages from top to bottom; empty until the view's size is known.
     */
    private SubPage[] _subPages = new SubPage[0];
    private final Map<SubPage, CrossfadeView> _assetViews = new HashMap<SubPage, CrossfadeView>();
    private final Map<SubPage, ContentReadyHandler> _contentReadyHandlers = new HashMap<SubPage, ContentReadyHandler>();
    private final Set<SubPage> _visibleSubPages = new HashSet<SubPage>();
    /**
     * Sub-pages already estimated in the current lifecycle pass; those on screen can be reached
     * through more than one window location.
     */
    private final Set<SubPage> _estimatedSubPages = new HashSet<SubPage>();
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private WindowSize _windowSize = null;
    private final int[] _windowSubPageRange = new int[] {-1, -1};
    private Dimension _maxDimension = Dimension.NULL;
    private float _anchorScale = 1.0f;
    /**
     * Height of the viewport and of the whole content, in unscaled article units.
     */
    private int _viewportHeight = 0;
    private int _contentHeight = 0;
    /**
     * The sub-pages in view (-1 while unknown) and the one the load window is centred on.
     */
    private int _firstVisibleSubPage = -1;
    private int _lastVisibleSubPage = -1;
    private int _focusSubPage = 0;
    private final Signal.Handler<Void> _fragmentStartedHandler;

    /**
     * A region of one tile: the part of the PDF page it renders (page units) and where it sits in
     * the scrolling content (unscaled article units).
     */
    private static final class SubPage {
        final int index;
        final Tile tile;
        final int subPageIndex;
        /**
         * The rendered part of the page, or null for a tile that is not split.
         */
        final Rect region;
        final Rect bounds;

        SubPage(int index, Tile tile, int subPageIndex, Rect region, Rect bounds) {
            this.index = index;
            this.tile = tile;
            this.subPageIndex = subPageIndex;
            this.region = region;
            this.bounds = bounds;
        }
    }

    /**
     * Create a new fit-width controller. As for fixed-layout articles, focus and visibility are
     * tracked by hand, because the controller's fragment is always focused and visible.
     *
     * @param collectionContext the collection context.
     * @param contentContext the dynamic content context; its content is an Article.
     * @param distanceFromFocusArticle the distance we are from the focus article.
     * @param signalFactory to create signal references.
     */
    public PdfFitWidthArticleContentViewController(
            final CollectionContext collectionContext,
            final DynamicContentContext contentContext,
            int distanceFromFocusArticle,
            final SignalFactory signalFactory,
            final CollectionEvents collectionEvents, final ArticleEvents articleEvents) {
        super(collectionContext, signalFactory);

        if (collectionContext == null || contentContext == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Injection comes first: initContentViews uses the injected factories.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _article = (Article) contentContext.getDynamicContent();
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _distanceFromFocusArticle = distanceFromFocusArticle;

        // Tile indexes run from 0 to size-1, as for fixed-layout articles.
        List<Tile> tiles = _article.getTiles();
        _tiles = new Tile[tiles.size()];
        for (Tile tile : tiles) {
            _tiles[tile.index] = tile;
        }

        initContentViews();

        // Follow scroll position changes made elsewhere (navigation, restore).
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);

        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        // Both handlers are removed in unloadController.
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    private void initContentViews() {
        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
        _scrollView.addScrollListener(this);

        boolean enableScaling = _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.PDF);
        _scrollView.setScalingEnabled(enableScaling);
        _scrollView.setDoubletapEnabled(enableScaling);

        Collection collection = _contentContext.getCollectionElement().getCollection();
        if (collection != null) {
            _scrollView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
        }
    }

    /**
     * The article's scroll position, {@link ArticleScrollPosition#BEGINNING} when none is set.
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
     * The pages take the width of the given dimensions. A new size splits the pages again, since
     * the sub-pages are one viewport high.
     */
    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        if (maxDimensions != null && maxDimensions.isValid() && !maxDimensions.equals(_maxDimension)) {
            Dimension articleDimensions = _article.getDimensions();
            if (articleDimensions == null || articleDimensions.width <= 0) {
                DpsLog.e(DpsLogCategory.PDF_FIT_WIDTH, "Article %s has no width, it cannot be laid out", _article.getId());
                return;
            }

            // The old regions no longer match the viewport. No visible range is known while the
            // view is placed, so the scrolling below sends no enter or exit notices; the forced
            // update at the end enters the visible sub-pages. Working out the new range also makes
            // the memory manager recompute the load windows.
            unloadAndRemoveAllSubPages();
            _firstVisibleSubPage = -1;
            _lastVisibleSubPage = -1;

            _maxDimension = maxDimensions;
            // For example, a 1080 px wide view and a 612 wide article give 1.765.
            _anchorScale = (float) _maxDimension.width / (float) articleDimensions.width;
            _viewportHeight = Math.max(1, Math.round(_maxDimension.height / _anchorScale));

            buildSubPages();
            setScrollDimensionsAndScrollBehavior();

            int offset = scrollToCurrentPosition();
            if (_firstVisibleSubPage < 0) {
                // The scroll view reported no move (it was there already), so the range is worked
                // out from the offset, clamped as the scroll view clamps it at the default zoom.
                updateVisibleSubPages(Math.max(0, Math.min(offset, _contentHeight - _viewportHeight)));
            }
            setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
        }
    }

    @Override
    public void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
        setDistanceFromFocusArticle(distance, visibleToUser, false);
    }

    private void setDistanceFromFocusArticle(int distance, boolean visibleToUser, boolean forceUpdate) {
        if (distance != _distanceFromFocusArticle || _visibleToUser != visibleToUser || forceUpdate) {

            // Unfocus when leaving distance 0, or when becoming invisible.
            if (_distanceFromFocusArticle == 0 && distance != 0 || _visibleToUser && !visibleToUser) {
                onUnfocus();
            }
            if ((_distanceFromFocusArticle != distance && distance == 0) || (!_visibleToUser && visibleToUser)) {
                onFocus();

                for (CrossfadeView content : _assetViews.values()) {
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }
                }
            }

            // Updated after the checks above, which compare against the old distance.
            _distanceFromFocusArticle = distance;
        }

        setImmediateVisibility(visibleToUser, forceUpdate);
    }

    @Override
    public void setFragmentAdded(boolean isFragmentAdded) {
        if (_isFragmentAdded != isFragmentAdded) {
            // A focused, visible article whose fragment is removed releases focus from its content.
            if (!isFragmentAdded && (_distanceFromFocusArticle == 0 && _visibleToUser)) {
                onUnfocus();
            }
        }
        super.setFragmentAdded(isFragmentAdded);
    }

    private void onFocus() {
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        if (parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }
        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    private void onUnfocus() {
        for (CrossfadeView content : _assetViews.values()) {
            if (content != null) {
                content.getLifecycleDelegate().onUnfocus();
            }
        }

        _contentContext.getCollectionElement().backgroundPersist();
    }

    @Override
    public void unloadController() {
        // Persist, detach the handlers, disable the window locations and drop focus and
        // visibility, then remove the views and reset the scale.
        _contentContext.getCollectionElement().backgroundPersist();

        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);

        if (_windowSize != null) {
            _windowSize.setLocationsToDisabled();
        }
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
        unloadAndRemoveAllSubPages();
        setContentScaleToDefault();
    }

    @Override
    public void onLifecycleUpdateStarting() {
        // Cleared at the start of every pass, so each sub-page is estimated once per pass.
        _estimatedSubPages.clear();
    }

    //endregion ContentViewController

    @Override
    public void updateWindowSize(WindowSize maxSize) {
        if (_subPages.length == 0) {
            // Until the pages are laid out the article fills one vertical slice of the window.
            maxSize.consumeVerticalSlice();
            _windowSize = maxSize;
            return;
        }

        maxSize.unconsumeAroundVerticalSlice(_windowSubPageRange, _focusSubPage, 0, _subPages.length - 1);
        _windowSize = maxSize;

        // Loaded sub-pages outside the kept range, and not on screen, are unloaded now; the others
        // wait for setContentLifecycle.
        int[] inViewRange = getSubPageRange(WindowLocation.IN_VIEW);
        for (SubPage subPage : _subPages) {
            boolean inWindow = subPage.index >= _windowSubPageRange[0] && subPage.index <= _windowSubPageRange[1];
            boolean inView = subPage.index >= inViewRange[0] && subPage.index <= inViewRange[1];
            if (_assetViews.containsKey(subPage) && !inWindow && !inView) {
                setSubPageExitFar(subPage);
            }
        }
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation location) {
        // Indexes outside the sub-pages estimate nothing; the result is then true.
        int[] range = getSubPageRange(location);
        LifecycleState state = location.getLifecycleState();
        List<SubPage> estimated = new ArrayList<SubPage>();
        for (int i = Math.max(0, range[0]); i <= range[1] && i < _subPages.length; ++i) {
            SubPage subPage = _subPages[i];
            if (_estimatedSubPages.contains(subPage)) {
                continue;
            }

            // Created on the main thread, so its size can be read.
            createAndPlaceSubPage(subPage);

            IContent content = _assetViews.get(subPage);
            if (content != null) {
                if (!_memoryManager.addContent(content, location, state)) {
                    // The whole location does not fit: everything added for it is taken back.
                    _memoryManager.removeContent(content, location, state);
                    for (SubPage added : estimated) {
                        _memoryManager.removeContent(_assetViews.get(added), location, state);
                    }
                    return false;
                }
                estimated.add(subPage);
            }
        }
        _estimatedSubPages.addAll(estimated);
        return true;
    }

    @Override
    public void setContentLifecycle(WindowLocation location, LifecycleState state) {
        int[] range = getSubPageRange(location);
        if (range[0] < 0 || range[0] >= _subPages.length) {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "No sub-page %d, focus=%d, location=%s, state=%s", range[0], _focusSubPage, location, state);
            return;
        }

        for (int i = range[0]; i <= range[1] && i < _subPages.length; ++i) {
            LifecycleState subPageState = state;
            if (_distanceFromFocusArticle == 0 && i >= _firstVisibleSubPage && i <= _lastVisibleSubPage) {
                // In the focused article every sub-page on screen is in view, whatever location
                // it was reached through.
                subPageState = LifecycleState.IN_VIEW;
            } else if (location == WindowLocation.IN_VIEW) {
                subPageState = LifecycleState.IN_VIEW;
            }

            setSubPageLifecycleState(_subPages[i], subPageState, location);
        }
    }

    /**
     * The inclusive range of sub-pages a window location stands for: one sub-page, except that
     * IN_VIEW of the focused article covers every sub-page on screen (short pages put several on
     * screen at once). {-1, -1} if none.
     */
    private int[] getSubPageRange(WindowLocation location) {
        int index = getSubPageIndex(location);
        if (location == WindowLocation.IN_VIEW && _distanceFromFocusArticle == 0 && _firstVisibleSubPage >= 0) {
            return new int[] {Math.min(index, _firstVisibleSubPage), Math.max(index, _lastVisibleSubPage)};
        }
        return new int[] {index, index};
    }

    /**
     * The sub-page for a window location: the focus sub-page at the centre, its neighbours above
     * and below. Horizontal locations map only when they are the centre. -1 if none.
     */
    private int getSubPageIndex(WindowLocation location) {
        switch (location) {
            case IN_VIEW:
                return _focusSubPage;

            case NEAR_RIGHT:
            case NEAR_LEFT:
            case FAR_RIGHT:
            case FAR_LEFT:
                if (_windowSize != null && _windowSize.getCenterLocation() == location) {
                    return _focusSubPage;
                }
                return -1;

            case NEAR_DOWN:
            case NEAR_UP:
            case FAR_DOWN:
            case FAR_UP:
                WindowLocation centerWindow = _windowSize == null ? null : _windowSize.getCenterLocation();
                if (centerWindow == null) {
                    return -1;
                }
                // Offset from the focus sub-page by the steps between this location and the
                // centre. For example, focus 3, NEAR_DOWN (1) around IN_VIEW (0) gives 4.
                return _focusSubPage + location.getDistanceFromInView() - centerWindow.getDistanceFromInView();

            default:
                throw new IllegalArgumentException("Unhandled window location " + location);
        }
    }

    private void setSubPageLifecycleState(SubPage subPage, LifecycleState state, WindowLocation location) {
        switch (state) {
            case EXIT_FAR:
            case OUTSIDE:
                setSubPageExitFar(subPage);
                break;

            case FAR:
                createAndPlaceSubPage(subPage);
                IContent farContent = _assetViews.get(subPage);
                if (farContent != null) {
                    farContent.getLifecycleDelegate().onFar(location.getSubPriorityWithinWindow(), location);
                }
                registerReadyListener(subPage);
                break;

            case NEAR:
                createAndPlaceSubPage(subPage);
                IContent nearContent = _assetViews.get(subPage);
                if (nearContent != null) {
                    nearContent.getLifecycleDelegate().onNear(location.getSubPriorityWithinWindow(), location);
                }
                registerReadyListener(subPage);
                break;

            case IN_VIEW:
                createAndPlaceSubPage(subPage);
                IContent inViewContent = _assetViews.get(subPage);
                if (inViewContent != null) {
                    inViewContent.getLifecycleDelegate().onInView();
                }
                registerReadyListener(subPage);
                break;

            default:
                // Nothing to do for other states.
        }
        DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "Article (%s) sub-page %d (page %d) %s at %s", _article.getId(), subPage.index, subPage.tile.index, state, location);
    }

    @Override
    public void setImmediateVisibility(boolean visibleToUser) {
        setImmediateVisibility(visibleToUser, false);
    }

    private void setImmediateVisibility(boolean visibleToUser, boolean forceUpdate) {
        if (_visibleToUser != visibleToUser || forceUpdate) {
            _visibleToUser = visibleToUser;

            if (_firstVisibleSubPage < 0 || _lastVisibleSubPage < 0) {
                return;
            }
            for (int i = _firstVisibleSubPage; i <= _lastVisibleSubPage && i < _subPages.length; ++i) {
                if (_visibleToUser) {
                    // Placed only: no immediate enter, since AssetView would render the sub-page's PDF background
                    // on the main thread, which PdfAssetRenderer refuses; its lifecycle loads it in the background.
                    createAndPlaceSubPage(_subPages[i]);
                } else if (_assetViews.containsKey(_subPages[i])) {
                    subPageImmediateScreenExit(_subPages[i]);
                }
            }
        }
    }

    /**
     * Sets the current content scale to the default scale.
     */
    @Override
    public void setContentScaleToDefault() {
        if (_scrollView != null) {
            DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "setContentScaleToDefault on %s", _article.getName());
            _scrollView.setScaleToDefault();
        }
    }

    /**
     * Splits each tile into regions one viewport high, in unscaled article units, and the matching
     * part of the PDF page in page units. For example, a tile 2000 high, with a 612x1584 page, in a
     * viewport 800 high gives regions 0-800, 800-1600 and 1600-2000, rendering page rows 0-634,
     * 634-1267 and 1267-1584.
     */
    private void buildSubPages() {
        List<SubPage> subPages = new ArrayList<SubPage>();
        for (Tile tile : _tiles) {
            if (tile == null) {
                continue;
            }
            Rect bounds = tile.bounds;
            Dimension pageSize = tile.dimensions;
            if (tile.content instanceof PdfAsset && pageSize != null && pageSize.isValid() && bounds.height() > 0) {
                float pageUnitsPerArticleUnit = (float) pageSize.height / (float) bounds.height();
                int subPageIndex = 0;
                for (int top = 0; top < bounds.height(); top += _viewportHeight) {
                    int bottom = Math.min(top + _viewportHeight, bounds.height());
                    Rect region = new Rect(0, Math.round(top * pageUnitsPerArticleUnit), pageSize.width, Math.round(bottom * pageUnitsPerArticleUnit));
                    Rect regionBounds = new Rect(bounds.left, bounds.top + top, bounds.right, bounds.top + bottom);
                    subPages.add(new SubPage(subPages.size(), tile, subPageIndex++, region, regionBounds));
                }
            } else {
                subPages.add(new SubPage(subPages.size(), tile, 0, null, new Rect(bounds)));
            }
        }

        _subPages = subPages.toArray(new SubPage[subPages.size()]);
        _contentHeight = 0;
        for (SubPage subPage : _subPages) {
            _contentHeight = Math.max(_contentHeight, subPage.bounds.bottom);
        }
        _focusSubPage = 0;

        DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "Article %s: %d pages in %d sub-pages, viewport height %d, content height %d",
                _article.getId(), Integer.valueOf(_tiles.length), Integer.valueOf(_subPages.length), Integer.valueOf(_viewportHeight), Integer.valueOf(_contentHeight));
    }

    /**
     * Sizes the scroll view to the whole view and its content to the pages at the article's width,
     * scrolling vertically without snapping.
     */
    private void setScrollDimensionsAndScrollBehavior() {
        int articleWidth = _article.getDimensions().width;

        _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        _scrollView.setDimensionsOfScrollableContent(
                ScrollView2D.SnappingType.NONE,
                articleWidth, 1f,
                _viewportHeight, (float) _contentHeight / (float) _viewportHeight, true);

        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_maxDimension.width, _maxDimension.height, Gravity.CENTER);
        _scrollView.setLayoutParams(params);
        _scrollView.setScalingFactor(_anchorScale, _anchorScale, new Rect(0, 0, _maxDimension.width, _maxDimension.height), true);
    }

    /**
     * Scrolls to the article's scroll position.
     *
     * @return the unscaled vertical offset scrolled to
     */
    private int scrollToCurrentPosition() {
        int offset = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);
        _scrollView.scrollToScaledPosition(0, offset, false, true);
        return offset;
    }

    /**
     * The last sub-page that starts at or above the given unscaled offset; 0 above the first.
     */
    private int subPageIndexAt(int y) {
        int low = 0;
        int high = _subPages.length - 1;
        int result = 0;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (_subPages[middle].bounds.top <= y) {
                result = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return result;
    }

    /**
     * Works out the sub-pages in view at the given unscaled offset. The zoom never goes below the
     * scroll view's default minimum of 1, so the viewport shows at most one viewport height of
     * content. Sub-pages entering or leaving the screen are told at once, and a changed view
     * makes the memory manager recompute the load windows.
     */
    private void updateVisibleSubPages(int y) {
        if (_subPages.length == 0) {
            return;
        }

        int first = subPageIndexAt(y);
        int visibleBottom = Math.min(_contentHeight, y + _viewportHeight);
        int last = Math.max(first, subPageIndexAt(visibleBottom - 1));

        if (first != _firstVisibleSubPage || last != _lastVisibleSubPage) {
            int oldFirst = _firstVisibleSubPage;
            int oldLast = _lastVisibleSubPage;
            _firstVisibleSubPage = first;
            _lastVisibleSubPage = last;
            _focusSubPage = first;

            handleImmediateVisibilityChange(oldFirst, oldLast, first, last);
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    //region ScrollListener

    /**
     * Tracks the sub-pages in view and stores the article's position: the unscaled offset, the
     * pages in view and the focus page.
     */
    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
        if (_subPages.length == 0) {
            return;
        }

        updateVisibleSubPages(y);

        int firstPageIndex = _subPages[_firstVisibleSubPage].tile.index;
        int lastPageIndex = _subPages[_lastVisibleSubPage].tile.index;

        // The focus page moves only when the view has left it entirely. With previous focus 2:
        // pages 3..4 in view give 3, pages 0..1 give 1, and pages 1..3 keep 2.
        int previousFocusIndex = getScrollPosition().getFocusIndex();
        int nextFocusIndex = previousFocusIndex;
        if (firstPageIndex >= previousFocusIndex && lastPageIndex > previousFocusIndex) {
            nextFocusIndex = firstPageIndex;
        } else if (firstPageIndex < previousFocusIndex && lastPageIndex <= previousFocusIndex) {
            nextFocusIndex = lastPageIndex;
        }

        // The caller is this controller, so the change handler does not scroll back.
        _contentContext.getCollectionElement().setScrollPosition(
                new ArticleScrollPosition(y, firstPageIndex, lastPageIndex, nextFocusIndex),
                new NavigationController.ScrollDescriptor(this, false), false);
    }

    @Override
    public void onScrollEnd(Direction x, Direction y) {
        if (y == Direction.UP || y == Direction.DOWN) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }

    //endregion ScrollListener

    /**
     * Places the sub-pages that came into view and sends exit notices to those that left.
     * Nothing is done while either range is unknown or the article is not visible.
     */
    private void handleImmediateVisibilityChange(int oldFirst, int oldLast, int newFirst, int newLast) {
        if (!_visibleToUser || oldFirst < 0 || oldLast < 0 || newFirst < 0 || newLast < 0) {
            return;
        }

        for (int i = newFirst; i <= newLast && i < _subPages.length; ++i) {
            if (i < oldFirst || i > oldLast) {
                createAndPlaceSubPage(_subPages[i]);
            }
        }
        for (int i = oldFirst; i <= oldLast && i < _subPages.length; ++i) {
            if ((i < newFirst || i > newLast) && _assetViews.containsKey(_subPages[i])) {
                subPageImmediateScreenExit(_subPages[i]);
            }
        }
    }

    private void subPageImmediateScreenExit(SubPage subPage) {
        IContent content = _assetViews.get(subPage);
        if (content instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
        }
    }

    //region view construction and destruction

    /**
     * Creates the view of a sub-page and adds it to the scroll view, if not done yet. Main thread
     * only.
     */
    private void createAndPlaceSubPage(SubPage subPage) {
        if (_assetViews.containsKey(subPage)) {
            return;
        }

        CrossfadeView assetContent = _contentFactory.contentForTile(_collectionContext, _article, subPage.tile, subPage.subPageIndex, subPage.region, _anchorScale);
        // Stored even when null, so the sub-page counts as created until it exits far.
        _assetViews.put(subPage, assetContent);
        if (assetContent != null) {
            // Hidden until the sub-page's ready handler shows it.
            assetContent.getLifecycleDelegate().addVisibilityBlocker(this);
            assetContent.setForegroundEnabled(true);
            DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "ARTICLE: %s LOADING SUB-PAGE %d of page %d: %s", _article.getId(), subPage.subPageIndex, subPage.tile.index, subPage.region);
            View contentView = assetContent.getView();

            // Page numbers in the content description start at 1.
            int pageNumber = subPage.tile.index + 1;
            String page = _collectionContext.getActivity().getString(R.string.accessibilityPage);
            String title = _article.getTitle();
            if (title != null && !title.isEmpty()) {
                contentView.setContentDescription(title + ", " + page + " " + pageNumber);
            } else {
                contentView.setContentDescription(page + " " + pageNumber);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(subPage.bounds.width(), subPage.bounds.height());
            params.leftMargin = subPage.bounds.left;
            params.topMargin = subPage.bounds.top;
            _scrollView.addView(contentView, 0, params);

            if (_distanceFromFocusArticle == 0 && !assetContent.getLifecycleDelegate().isFocused()) {
                assetContent.getLifecycleDelegate().onFocus();
            }
        }
    }

    private void setSubPageExitFar(SubPage subPage) {
        if (_assetViews.containsKey(subPage)) {
            DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "ARTICLE: %s UNLOADING SUB-PAGE %d of page %d", _article.getId(), subPage.subPageIndex, subPage.tile.index);
            unregisterReadyListener(subPage);

            IContent content = _assetViews.remove(subPage);
            if (content != null) {
                _scrollView.removeView(content.getView());
                content.getLifecycleDelegate().onExitFar();
            }
        }
    }

    private void unloadAndRemoveAllSubPages() {
        // Copied first, because setSubPageExitFar removes entries from the map.
        List<SubPage> loaded = new ArrayList<SubPage>(_assetViews.keySet());
        Collections.sort(loaded, new Comparator<SubPage>() {
            @Override
            public int compare(SubPage lhs, SubPage rhs) {
                return lhs.index - rhs.index;
            }
        });
        for (SubPage subPage : loaded) {
            setSubPageExitFar(subPage);
        }

        if (!_contentReadyHandlers.isEmpty() || !_visibleSubPages.isEmpty()) {
            DpsLog.e(DpsLogCategory.PDF_FIT_WIDTH, "Article controller failed to remove all content. %s - %d/%d",
                    _article.getId(), Integer.valueOf(_contentReadyHandlers.size()), Integer.valueOf(_visibleSubPages.size()));
            for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleSubPages.clear();
        }
    }

    //endregion view construction and destruction

    //region content view readiness

    private void registerReadyListener(final SubPage subPage) {
        if (!_contentReadyHandlers.containsKey(subPage)) {
            final IContent content = _assetViews.get(subPage);
            List<IContent> contentList = new ArrayList<IContent>();
            if (content != null) {
                contentList.add(content);
            }

            ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object key) {
                    showContent((SubPage) key, content);
                }

                @Override
                public void onHideContent(Object key) {
                    hideContent((SubPage) key, content);
                }
            };

            // Shown once the sub-page's content reaches ReadyState.FULL.
            ContentReadyHandler handler = new ContentReadyHandler(subPage, contentList, listener, ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(subPage, handler);
        }
    }

    private void unregisterReadyListener(SubPage subPage) {
        ContentReadyHandler handler = _contentReadyHandlers.remove(subPage);
        if (handler != null) {
            handler.setEnabled(false);
        }
        _visibleSubPages.remove(subPage);
    }

    private void showContent(SubPage subPage, IContent content) {
        if (_visibleSubPages.add(subPage)) {
            if (content != null) {
                content.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            setReadyToDisplay(true);
        }
    }

    private void hideContent(SubPage subPage, IContent content) {
        if (_visibleSubPages.remove(subPage) && content != null) {
            content.getLifecycleDelegate().addVisibilityBlocker(this);
        }
    }

    //endregion content view readiness

    @Override
    public View getView() {
        return _scrollView;
    }

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> change : data) {
                if ("scrollPosition".equals(change.getPropertyName())) {
                    ArticleScrollPosition newValue = (ArticleScrollPosition) change.getNewValue();
                    if (newValue == null) {
                        newValue = ArticleScrollPosition.BEGINNING;
                    }

                    // Every scrollPosition change carries a NavigationController.ScrollDescriptor.
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
                    // Changes made elsewhere (navigation, links, restore) move the view; the scroll
                    // that follows updates the sub-pages in view and the stored position.
                    if (desc.caller != PdfFitWidthArticleContentViewController.this && _subPages.length > 0) {
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }

                    if (newValue.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
                        setContentScaleToDefault();
                    }
                }
            }
        }
    };
}
