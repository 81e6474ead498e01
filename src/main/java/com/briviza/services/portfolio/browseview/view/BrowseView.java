package com.briviza.services.portfolio.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.browseview.BrowseViewLayoutManager;
import com.briviza.services.portfolio.browseview.CardAdapter;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.view.DpsRecyclerView;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.CardMatrix;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DistilledCardTemplate;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.LayoutCardTemplate;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.UiUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Behaves like a GridLayout, but uses the RecyclerView behavior to recycle the views and
 * improve memory management.
 *
 * Assumes this RecyclerView will only be used to display CardViews in a grid with
 * a fixed number of columns.
 */
public class BrowseView extends DpsRecyclerView {

    /**
     * These injected fields are assigned in the constructor from the application graph, so they
     * are still null while the superclass constructor runs. They are package-private because the
     * generated injector assigns them directly.
     */
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject BackgroundExecutor _executor;
    @Inject CollectionEvents _collectionEvents;
    @Inject DeviceUtils _deviceUtils;
    @Inject MemoryManager _memoryManager;
    private BrowseViewLayoutManager _layoutManager;
    CardMatrix _matrix = null;
    private CollectionElement _collectionElement = null;
    /**
     * A value of -1 marks a pixel size that has not been computed yet. The getters compute it from
     * the layout on first use, and resetView() sets it back to -1.
     */
    private int _lateralMarginPx = -1;
    private int _lateralErrorPx = 0;

    private int _topMarginPx = -1;
    private int _gutterPx = -1;
    private Collection _collection = null;
    /**
     * A value of 0 means no cell width has been measured yet. onMeasure only releases the ready
     * latch once this is above 0.
     */
    private int _cellWidth = 0;
    private float _cellAspectRatio = -1;

    private Context _context;
    private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<>();
    private DisplayMetrics _displayMetrics;
    private HashMap<Card, HtmlCardWebView> _cachedDynamicBanners = new HashMap<>();
    /**
     * Released once a cell width is known and the templates are distilled. resetView() swaps in a
     * new latch only if this one was already released, so waiters must fetch it again with
     * getReadyLatch() after a new adapter is set.
     */
    private CountDownLatch _readyLatch = new CountDownLatch(1);
    private boolean _isOnFocus = false; /* whether this viewer is the one displayed on screen */
    private boolean _isDistilled = false;
    /**
     * UI thread only: true from queuing a distillation until its end is posted back, so that
     * further measures do not queue another.
     */
    private boolean _isDistilling = false;
    
    public BrowseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _displayMetrics = context.getResources().getDisplayMetrics();
        // The same handler instance is registered for both signals so that unload() can remove it
        // from each.
        _memoryManager.getLowMemorySignal().add(_clearCacheRunnable);
        _memoryManager.getOutOfMemorySignal().add(_clearCacheRunnable);
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x)", this.hashCode());
    }

    @Override
    protected boolean canScrollVertically() {
        return _layoutManager.canScrollVertically();
    }

    @Override
    protected void trackScroll() {
        _collectionEvents.trackScroll(_collectionElement);
    }

    public CountDownLatch getReadyLatch() {
        return _readyLatch;
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // The cast throws for any other layout manager. canScrollVertically() reads this field, so
        // the layout manager must be set before scrolling is queried.
        _layoutManager = (BrowseViewLayoutManager) layout;
    }
    
    @Override
    public void setAdapter(Adapter adapter) {
    	// The adapter must be a CardAdapter, and its collection must be non-null because the loop
    	// below reads its layout.
    	_matrix = ((CardAdapter)adapter).getCardMatrix();
    	_collectionElement = ((CardAdapter)adapter).getCollectionElement();
    	_collection = ((CardAdapter)adapter).getCollection();
        // This stays true only if every template already has a distilled form for this matrix and
        // screen. An empty layout leaves it true. The templates are new for each adapter, so that a
        // distillation still running for the previous one fills only its own.
        _isDistilled = true;
        _distilledTemplates = new SparseArray<>();
        for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
            CardTemplate template = layoutTemplate.getCardTemplate();
            if (template.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context))) {
                _distilledTemplates.put(
                        template.getIndex(),
                        template.getDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context)));
            } else {
                _isDistilled = false;
                // The empty placeholder is filled in place later by _distillTemplatesRunnable,
                // which looks it up by template index.
                _distilledTemplates.put(
                        template.getIndex(),
                        new DistilledCardTemplate());
            }
        }
        ((CardAdapter)adapter).setDistilledTemplates(_distilledTemplates);
        // The cached sizes from the previous collection are cleared before the superclass sees the
        // adapter, so the next measure recomputes them.
        resetView();
        super.setAdapter(adapter);
    }

    public void setIsOnFocus(boolean isOnFocus) {
        _isOnFocus = isOnFocus;

    }

    public boolean getIsOnFocus() {
        return _isOnFocus;
    }

    public int getLateralMarginPx() {
        return getLateralMarginPx(getMeasuredWidth());
    }

    public int getTopMarginPx() {
        return getTopMarginPx(getMeasuredHeight());
    }

    public int getGutterPx() {
        return getGutterPx(getMeasuredWidth());
    }

    public int getLateralErrorPx() {
        return _lateralErrorPx;
    }

    private int getLateralMarginPx(int viewWidth) {
        // The first call caches the result for whatever width it receives. Later calls ignore
        // viewWidth until resetView(). The result is -1 while no collection is set.
        if (_collection != null && _lateralMarginPx == -1) {
            _lateralMarginPx =
                    UiUtils.dimensionalStringToPx(
                            _collection.getLayout().getLateralMargin(),
                            0, viewWidth, _displayMetrics);
        }
        return _lateralMarginPx;
    }

    private int getTopMarginPx(int viewHeight) {
        if (_collection != null && _topMarginPx == -1) {
            _topMarginPx =
                    UiUtils.dimensionalStringToPx(
                            _collection.getLayout().getTopMargin(),
                            0, viewHeight, _displayMetrics);
        }
        return _topMarginPx;
    }

    private int getGutterPx(int viewWidth) {
        if (_collection != null && _gutterPx == -1) {
            _gutterPx =
                    UiUtils.dimensionalStringToPx(
                            _collection.getLayout().getGutter(),
                            0, viewWidth, _displayMetrics);
        }
        return _gutterPx;
    }

    public int getCellWidth() {
        return _cellWidth;
    }

    public float getCellAspectRatio() {
        if (_collection != null && _cellAspectRatio == -1) {
            _cellAspectRatio = _collection.getLayout().getCellAspectRatio();
        }
        return _cellAspectRatio;
    }

    public int getCellHeight() {
        // The float result is truncated. For example, a 300 px cell with ratio 1.5 gives 200 px.
        return (int) ((float) _cellWidth / getCellAspectRatio());
    }

    private void resetView() {
        // A latch that has not been released is kept, so threads already waiting on it are still
        // released.
        if (_readyLatch.getCount() == 0) {
            _readyLatch = new CountDownLatch(1);
        }
        _lateralMarginPx = -1;
        _topMarginPx = -1;
        _gutterPx = -1;
        _cellWidth = 0;
        _cellAspectRatio = -1;
    }
    
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches are never intercepted; they go to the children.
        return false;
    }
	
    /**
     * Performs the measuring according to the matrix's dimensions and the currently set margin
     * and gutter values. If the width is unspecified, it uses a guess based on the matrix width.
     *
     * First, the lateral margin and gutter pixels are calculated and cached. Taking into account
     * this horizontal dead space, the cell width is obtained by dividing the remaining width
     * by the number of columns. The desired height is then derived from the top margin, the
     * gutters and the cell height for each row.
     *
     * If the margins and gutters leave no room for the cells, they are ignored.
     *
     * Once a cell width is known, the ready latch is released, after distilling the card
     * templates in the background if needed.
     *
     * This is only responsible for the measure, not for the layout.
     *
     * @param widthMeasureSpec horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec vertical space requirements as imposed by the parent.
     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a matrix, the view measures as 0x0.
        int width = 0;
        int height = 0;

        if (_matrix != null)
        {
		    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            switch (widthMode) {
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    width = widthSize;
                    break;

                case MeasureSpec.UNSPECIFIED:
                default: {
                    // Guesses 100 px per column, for example 400 px for 4 columns.
                    width = _matrix.getWidth() * 100;
                }
            }

            /* once we know the horizontal "dead space"s, we can calculate the width we should
             * use to measure our cells. */
            int deadSpace = calculateDeadSpace(widthSize);
            if(deadSpace + _matrix.getWidth() > widthSize) {
                /* Margins and gutters leave no room for the cells: drop both of them */
                _lateralMarginPx = 0;
                _gutterPx = 0;
                deadSpace = calculateDeadSpace(widthSize);
                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them to make viewer usable");

                if(widthSize < _matrix.getWidth()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
                }
            }

            // This guard skips the division for a matrix with no columns. In that case _cellWidth
            // keeps its previous value.
            if (_matrix.getWidth() > 0) {
                /* (width - deadSpace) yields the pixels dedicated to entire cells. */
                _cellWidth = (width - deadSpace) / _matrix.getWidth();
            }


            /* error in pixels due to integer rounding */
            int error = width - ((_cellWidth * _matrix.getWidth()) + deadSpace);

            // Example: width 1000, margins 20, gutter 10, 3 columns. The dead space is 60, each
            // cell is 940 / 3 = 313 px, and the error is 1000 - 999 = 1.
            if(error != 0) {
                if (getLateralMarginPx() > 0) {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", error);
                    _lateralErrorPx = error / 2;
                } else {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", error);
                    /* Without lateral margins, shrink the width by the rounding error
                     * so the cells fill it exactly. */
                    width = width - error;
                }
            }

            /* we can now calculate the height we want to use for our entire Collection, based on
             * the row count and the RecyclerView's topMarginPx / gutterPx. */
            int desiredHeight =
					getTopMarginPx(widthSize)
                    + getGutterPx(widthSize) * _matrix.getHeight() /* one gutter per row */
	                + getCellHeight() * _matrix.getHeight();
	
	        // An EXACTLY height overrides the desired height, AT_MOST caps it, and UNSPECIFIED
	        // takes it as is.
	        switch(heightMode) {
                case MeasureSpec.EXACTLY:
                    height = heightSize;
                    break;

                case MeasureSpec.AT_MOST:
                    /* if we have to follow a MeasureSpec that imposes some height limit on us,
                     * we must conform to it. */
                    height = Math.min(desiredHeight, heightSize);
                    break;

                case MeasureSpec.UNSPECIFIED:
                default: {
                    height = desiredHeight;
                }
	        }

            // If the templates are already distilled, the latch is released right away. Otherwise
            // distillation runs on the background executor, and the latch is released afterwards
            // on the UI thread.
            if (_readyLatch.getCount() > 0 && _cellWidth > 0) {
                if(_isDistilled) {
                    _readyLatch.countDown();
                } else if (!_isDistilling) {
                    _isDistilling = true;
                    _executor.execute(_distillTemplatesRunnable);
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Convenience method that calculates the "dead space" in the horizontal dimension.
     *
     * Reuses the cached lateral margin and gutter values; if they have not been computed yet,
     * they are computed here.
     *
     * @param viewWidth current width in pixels of the RecyclerView
     * @return the pixels occupied by the borders and gutters.
     */
    private int calculateDeadSpace(int viewWidth) {
        // N columns have N - 1 gutters, and the margin is counted on both sides. For example,
        // margin 20, gutter 10 and 4 columns give 40 + 30 = 70 px.
        return (getLateralMarginPx(viewWidth) * 2)             // borders
                + (getGutterPx(viewWidth)* (_matrix.getWidth() - 1)); // gutters
    }

	public Collection getCollection() {
		return _collection;
	}
    
	/**
	 * Retrieves a cached HtmlCardWebView from BrowseView that matches the specified card,
     * as long as its resources are up to date.
	 * @param card cached dynamic Card whose key is expected to be in
	 * the underlying map.
     * @param latestSharedResources the current list of SharedResources used to check for updates
	 * @return the cached WebView or null if not present or out of date.
	 *         An out of date WebView is removed from the cache.
	 */
    public HtmlCardWebView getCachedWebview(Card card, List<SharedResource> latestSharedResources) {
        // Returns null when no WebView is cached for this card.
        HtmlCardWebView cachedWebview = _cachedDynamicBanners.get(card);

        if (cachedWebview != null) {
            /* check if the DynamicContent used by this WebView is up to date, if so
               the WebView can remain cached, if not, it needs to be discarded. */
            if(!isUpToDate(cachedWebview, card, latestSharedResources)) {
                DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Cached WebView is not up to date. Discarding cached version.");
                cachedWebview = null;
                // The stale entry is dropped, so later lookups return null without checking it
                // again.
                _cachedDynamicBanners.remove(card);
            }

        }

        return cachedWebview;
    }

    /**
     * Given a Card and a cached HtmlCardWebView, check whether the latter's resources are
     * up to date with the former.
     * @return true if the content of cachedWebview relies on up to date resources.
     */
    boolean isUpToDate(HtmlCardWebView cachedWebview, Card card, List<SharedResource> latestSharedResources) {
        // Compares the card's current DynamicContent and the latest shared resources against the
        // content and a copy of the resources this WebView was built with.
        DynamicContentContext contentContext = cachedWebview.getContentContext();
        List<SharedResource> contextSharedResources = new ArrayList<>(
                contentContext.getSharedResources().values());

        return _sharedResourceUtils.isUpToDate(
                (DynamicContent) card.getContentElement(),
                latestSharedResources,
                contentContext.getDynamicContent(),
                contextSharedResources);
    }

	/**
	 * Keeps a HtmlCardWebView cached so it can be reattached quickly. When memory is low,
	 * the cache is cleared instead.
	 * @param card dynamic Card to be used as the key for the map.
	 * @param htmlCardWebView WebView to keep cached
	 */
    public void addCachedWebview(Card card, HtmlCardWebView htmlCardWebView) {
        // When memory is low, the whole cache is dropped and this WebView is not stored. A later
        // getCachedWebview() therefore returns null.
        if(_memoryManager.isLowMemory()) {
            clearCache();
        } else {
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).addCachedWebView(%x)", this.hashCode(), htmlCardWebView.hashCode());
            _cachedDynamicBanners.put(card, htmlCardWebView);
        }
	}

	/**
	 * Stops listening to memory signals, destroys the adapter and clears the cached WebViews.
	 */
	public void unload() {
        // These mirror the add calls in the constructor, using the same handler instance.
        _memoryManager.getLowMemorySignal().remove(_clearCacheRunnable);
        _memoryManager.getOutOfMemorySignal().remove(_clearCacheRunnable);

        CardAdapter adapter = (CardAdapter) getAdapter();
        if (adapter != null) {
            adapter.destroyAdapter();
        }
        clearCache();
	}

    private final Runnable _invalidateAndReady = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread once the distillation has posted its end, which releases
            // anyone waiting for the view to be ready.
            _readyLatch.countDown();
        }
    };

    private final Runnable _distillTemplatesRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the background executor. It fills the placeholder templates in
            // _distilledTemplates in place, using the cell, margin and gutter sizes from the last
            // measure.
            final SparseArray<DistilledCardTemplate> templates = _distilledTemplates;
            for (LayoutCardTemplate template : _collection.getLayout().getCardTemplates()) {
                template.getCardTemplate().distill(
                        templates.get(template.getCardTemplate().getIndex()),
                        getCellWidth(),
                        getCellHeight(),
                        getLateralMarginPx(getMeasuredWidth()),
                        getGutterPx(getMeasuredWidth()),
                        _matrix.getWidth(),
                        _displayMetrics, _matrix,
                        _deviceUtils.getUsableScreenDimensions(_context));
            }

            // Later measures then release the latch directly instead of distilling again. An
            // adapter set meanwhile has its own templates, which a new measure distills.
            post(new Runnable() {
                @Override
                public void run() {
                    _isDistilling = false;
                    if (templates == _distilledTemplates) {
                        _isDistilled = true;
                        _invalidateAndReady.run();
                    } else {
                        requestLayout();
                    }
                }
            });
        }
    };

    private final Signal.Handler<Void> _clearCacheRunnable = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            clearCache();
        }
    };

    private void clearCache() {
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).clearCache", this.hashCode());

        // Only the map entries are dropped here. The WebViews themselves are not destroyed.
        if (!_cachedDynamicBanners.isEmpty()) {
            _cachedDynamicBanners.clear();
        }
    }
}
