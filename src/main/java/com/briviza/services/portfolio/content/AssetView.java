package com.briviza.services.portfolio.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.image.RefCountedBitmap;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.UiUtils;
import com.briviza.services.portfolio.utils.concurrent.CalledFromWrongThreadException;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * Base class for displaying an asset using a Renderer
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /**
     * MAIN renders synchronously on the UI thread through render(); BACKGROUND starts
     * renderAsync() and hands the result back to the UI thread.
     */
    public static enum ThreadPreference {
        MAIN,
        BACKGROUND
    }

    @Inject ThreadUtils _threadUtils;
    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;

    protected final Rect _currentViewport = new Rect();
    private ListenableFuture<RefCountedBitmap> _future = null;
    /**
     * Bitmap waiting for the next onDraw(). This view holds one reference to it and releases it
     * when it is replaced, reset or moved into _canvasBitmap.
     */
    protected RefCountedBitmap _postedBitmap = null;
    /**
     * Bitmap currently drawn. It takes over the reference from _postedBitmap in onDraw() and is
     * released on the next hand-off or in cancelAndReset().
     */
    protected RefCountedBitmap _canvasBitmap = null;
    protected float _scalingFactor = 1f;
    protected float _scalingFactorAdjuster = 1f;
    protected float _anchorScalingFactor = 1f;
    /**
     * True between a scale gesture's start and its end. While true, viewport updates cancel
     * instead of loading.
     */
    private boolean _scaleActive = false;
    protected boolean _isBitmapRendered = false;

    protected final Rect _canvasBitmapRect = new Rect(); // Cache a rect to use in onDraw() to prevent allocs

    protected final ContentLifecycleDelegate _lifecycleDelegate;
    protected final AbstractRenderer _renderer;
    protected final Asset _asset;
    protected final LoadPriority.ContentType _contentType;
    protected final CollectionContext _context;
    private final int _memoryEstimate;

    private boolean _shouldRenderAsset = false; // Whether or not we're supposed to have an bitmap available if able to render it.
    /**
     * True when no posted _loadAndUnloadRunnable is pending. postLoadContent's delayed path posts
     * only while this is true, so repeated calls during motion don't start a new wait.
     */
    private boolean _loadRunnableCompleted = true; // Used for synchronization for _loadAndUnloadRunnable

    /**
     * Runs on the UI thread. It reads _shouldRenderAsset when it runs, not when it was posted, so
     * a later lifecycle change still decides between loading and cancelling.
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Once we move outside the anti content bounce window, or lose focus, we clear anything that is pending a load
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                } else if (!_shouldRenderAsset) {
                    cancelAndReset();
                }
            } finally {
                _loadRunnableCompleted = true;
            }
        };
    };

    public AssetView(CollectionContext context, Asset asset, AbstractRenderer renderer, final LoadPriority.ContentType contentType, float anchorScale, float scalingFactorAdjuster, SignalFactory signalFactory) {
        super(context.getActivity());
        // Must come before _bitmapUtils is used for the memory estimate below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _context = context;
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;
        _scalingFactorAdjuster = scalingFactorAdjuster;

        // Only PDF assets are estimated at their anchor scale; other assets use their native size.
        // Example: 1000 x 800 PDF, anchorScale 1.5, adjuster 1 gives 1500 x 1200 pixels; ARGB_8888
        // is 4 bytes per pixel.
        float scale = _asset instanceof PdfAsset ? anchorScale * _scalingFactorAdjuster : 1f;
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width*scale), Math.round(_asset.size.height*scale), Bitmap.Config.ARGB_8888);

        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                // Each callback removes the pending runnable before changing _shouldRenderAsset,
                // so a stale delayed run cannot undo the new decision.
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, subPriority));

                // Clear anything that is pending a load
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;

                // Load, no anti bounce window, but not on the UI thread
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            };

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));

                // Clear anything that is pending a load
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;

                // Load, no anti bounce window, but not on the UI thread
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            };

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);

                // Background content stays loaded when FAR; every other type unloads. This matches
                // the FAR case of getMemoryEstimate().
                switch (contentType) {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND:
                        // Background content loads
                        _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, subPriority));

                        // Clear anything that is pending a load
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;

                        // Load, no anti bounce window, but not on the UI thread
                        _shouldRenderAsset = true;
                        loadContent(ThreadPreference.BACKGROUND);
                        break;
                    default:
                        // Everything else unloads
                        // Clear anything that is pending a load
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;

                        // Unload, no anti bounce window
                        _shouldRenderAsset = false;
                        unloadInternal();
                        break;
                }
            };

            @Override
            public void onOutside() {
                super.onOutside();

                // Clear anything that is pending a load
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;

                // Unload, no anti bounce window
                _shouldRenderAsset = false;
                unloadInternal();
            };

            @Override
            public void onExitFar() {
                super.onExitFar();

                // Clear anything that is pending a load
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;

                // Unload, no anti bounce window
                _shouldRenderAsset = false;
                unloadInternal();
            };
        };

        // The view starts hidden until the first FULL ready state removes this blocker in
        // setReadyState().
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    /* (non-Javadoc)
     * @see com.briviza.services.portfolio.content.IContent#getLifecycleDelegate()
     */
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /* (non-Javadoc)
     * @see com.briviza.services.portfolio.content.OnImmediateScreenChangeListener#onImmediateScreenEnter()
     */
    @Override
    public void onImmediateScreenEnter() {
        // Background content is loaded on the UI thread to show it asap
        switch (_contentType) {
            case TILE_BACKGROUND:
            case OVERLAY_BACKGROUND:
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.MAIN);
                break;
            default:
                break;
        }
    }

    /* (non-Javadoc)
     * @see com.briviza.services.portfolio.content.OnImmediateScreenChangeListener#onImmediateScreenExit()
     */
    @Override
    public void onImmediateScreenExit() {
    }

    // Called from the UI thread. Posts _loadAndUnloadRunnable to the UI thread, immediately or after a short delay.
    private synchronized void postLoadContent(boolean postImmediate) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }

        if (postImmediate) {
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            if (_future != null) {
                _future.cancel(true);
            }

            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        } else if (_loadRunnableCompleted) {
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;

            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
        }
    }

    // Always called on the Main (UI) thread
    private synchronized void loadContent(final ThreadPreference thread) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // Skipped once a bitmap was posted; cancelAndReset() and postLoadContent() clear the flag
        // to allow a reload.
        if (_isBitmapRendered == false) {
            // A scalable viewport only loads while scaled away from the anchor and in view
            boolean canLoadIfScalable = !_renderer.isViewportScalable() || (_scalingFactor != _anchorScalingFactor && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW);
            if (canLoadIfScalable) {
                if (thread == ThreadPreference.MAIN) {
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), this.hashCode());
                    // A synchronous render supersedes any async one still running.
                    if (_future != null) {
                        _future.cancel(true);
                    }

                    try {
                        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", this.getClass().getSimpleName(), this.hashCode(), _contentType, _asset.uri);
                        postBitmap(_renderer.render());
                    } catch (InterruptedException e) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Interrupted while synchronously displaying poster!");
                        cancelAndReset();
                    } catch (ExecutionException e) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Exception thrown while synchronously displaying poster!");
                        cancelAndReset();
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                        // Reset first so this view's bitmaps are released before the memory
                        // manager is notified.
                        cancelAndReset();
                        _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                    }

                } else if (_future == null && _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), this.hashCode(), _asset.uri);
                    // We check _future here to ensure that we don't override an in progress future with a new render async call.
                    _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {

                        @Override
                        public void onFailure(Throwable t) {
                            // Cancellation comes from this class's own cancel paths, so it is not
                            // logged as a failure.
                            if (t instanceof OutOfMemoryError) {
                                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                            } else if (!(t instanceof CancellationException)) {
                                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
                            }

                            // May run off the UI thread, so the view's lock guards the write.
                            synchronized (AssetView.this) {
                                _future = null;
                            }
                        }

                        @Override
                        public void onSuccess(final RefCountedBitmap bitmap) {
                            // Was the render complete on the UI thread?
                            if (_threadUtils.isMainThread()) {
                                postBitmap(bitmap);
                            } else { // If not on the UI thread, post to the UI thread
                                _threadUtils.postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        postBitmap(bitmap);
                                    }
                                }, 0, false);
                            }
                        }
                    });
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.briviza.services.portfolio.content.IContent#getView()
     */
    @Override
    public View getView() {
        return this;
    }

    /* (non-Javadoc)
     * @see com.briviza.services.portfolio.content.IContent#setLayerType(int)
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.briviza.services.portfolio.content.IContent#getMemoryEstimate(com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState)
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        switch (state) {
            case IN_VIEW:
                return _memoryEstimate;
            case NEAR:
                switch (_contentType) {
                    case TILE_VIEWPORT:
                    case OVERLAY_VIEWPORT:
                        return 0;
                    default:
                        return _memoryEstimate;
                }
            case FAR:
                switch (_contentType) {
                    case OVERLAY_BACKGROUND:
                    case TILE_BACKGROUND:
                        return _memoryEstimate;
                    default:
                        return 0;
                }
            case OUTSIDE:
            case EXIT_FAR:
                return 0;
            default:
                throw new IllegalArgumentException("Unhandled state: " + state);
        }
    }

    /* (non-Javadoc)
     * @see com.briviza.services.portfolio.content.IScalableContent#setScalingFactor(float, float, android.graphics.Rect, boolean)
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
        currentScalingFactor = currentScalingFactor * _scalingFactorAdjuster;
        _anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
        _scaleActive = !onScaleEnd;

        if (_renderer.isViewportScalable()) {
            // Checked only for scalable renderers, and after adjusting, so a zero adjuster also
            // throws.
            if (currentScalingFactor <= 0f) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }

            // Exact float comparison; the renderer is told only about a real change.
            if (currentScalingFactor != _scalingFactor) {
                _scalingFactor = currentScalingFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }
            if (!(_currentViewport.equals(viewport))) {
                if (viewport != null) {
                    _currentViewport.set(viewport);
                } else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }

            // At gesture end, any bitmap from the old scale is dropped. At the anchor scale the
            // view is hidden. Otherwise it reloads at once if the viewport overlaps the view and
            // is IN_VIEW.
            if (onScaleEnd) {
                cancelAndReset();

                if (_scalingFactor == _anchorScalingFactor) {
                    //hide contents at the anchor scale
                    _lifecycleDelegate.addVisibilityBlocker(this);
                } else if (isRelativeRectInViewBounds(viewport)) {
                    if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                        postLoadContent(true);
                    }
                }

            }
        } else {
            _scalingFactor = currentScalingFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    //invoked from the scalable. The viewports are sent during the scaling process and therefore we receive multiple values during the touch gesture
    @Override
    public synchronized void setViewportWhenScaled(Rect viewport, boolean viewInMotion) {

        //do not operate anything when the renderer is not scalable
        if (!_renderer.isViewportScalable()) {
            return;
        }

        //skip if the viewport does not change and the viewport is still in motion
        if (_currentViewport.equals(viewport) && viewInMotion) {
            return;
        }

        //save the new viewport
        if (viewport != null) {
            _currentViewport.set(viewport);
        } else {
            _currentViewport.setEmpty();
        }

        if (_future != null) {
            //unable to operate if the bitmap is rendered asynchronous
            return;
        }
        _renderer.setViewport(viewport);

        //post the render request only when not scaling, in view and the viewport is actually visible (at least a part of it)
        //Every other condition makes the render request deprecated or senseless
        if (_scaleActive || (!(_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)) || !isRelativeRectInViewBounds(viewport)) {
            cancelAndReset();
        } else {
            // Still moving: the 500 ms delayed post, so movement collapses into one load. Stopped:
            // load now.
            postLoadContent(!viewInMotion);
        }
    }

    /**
     * Sets the bitmap to be displayed the next time the canvas is drawn.  If a bitmap is
     * already waiting to be displayed then that bitmap is released.
     *
     * If the passed bitmap is equal to the posted bitmap, only the ready state is set; a null bitmap is ignored.
     *
     * @param bitmap The new bitmap to be displayed.
     */
    protected synchronized void postBitmap(RefCountedBitmap bitmap) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Call this from the main thread");
        }

        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), this.hashCode());
        // No point doing this outside the main thread as it involves invalidate() which may only be called from the Main thread
        _future = null;

        // The asset was unloaded while rendering, so the result is discarded.
        if (!_shouldRenderAsset) {
            //too late
            if (bitmap != null) {
                bitmap.release();
            }
            return;
        }

        _isBitmapRendered = true;

        if (_postedBitmap == bitmap) {
            setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }

        if (bitmap == null) {
            return;
        }

        // A bitmap posted but never drawn is released here, before onDraw() ever sees it.
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }

        _postedBitmap = bitmap;
        setReadyState(IContentLifecycle.ReadyState.FULL);

        UiUtils.postInvalidateWithCompatibility(this);

        // If the viewport moved 3 px or more while rendering, set it on the renderer and queue a
        // delayed reload.
        boolean isCurrentlyUnscaled = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
        boolean isCurrentViewportEmpty = _currentViewport == null || _currentViewport.isEmpty();
        if (_renderer.isViewportScalable() && !isCurrentlyUnscaled &&
            !isCurrentViewportEmpty && !equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
            //the viewport has been changed during the load process, reload contents again
            _renderer.setViewport(_currentViewport);
            postLoadContent(false );
        }
    }

    /**
     * True when the rect, in view coordinates, is non-empty and overlaps the view. Example: in a
     * 100 x 100 view, (-10,-10,5,5) is true; (100,0,150,50) is false because left is not below the
     * width.
     */
    protected boolean isRelativeRectInViewBounds(Rect rect) {
        return (rect != null) && (!rect.isEmpty()) && (rect.right > 0) && (rect.bottom > 0) && (rect.left < getWidth()) && (rect.top < getHeight());
    }

    /**
     * Cancels any pending request and clears any loaded bitmaps.
     *
     * The caller of this method must be the UI thread.
     */
    private synchronized void cancelAndReset() {
        _isBitmapRendered = false;
        setReadyState(IContentLifecycle.ReadyState.NONE);

        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }
        _renderer.cancel();

        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }

        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;

            // Reset view's background color to avoid displaying empty bitmap
            setBackgroundColor(Color.TRANSPARENT);

            // Toggle visibility to refresh the view
            if (this.getVisibility() == VISIBLE) {
                this.setVisibility(INVISIBLE);
                this.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Cancels first so nothing in flight posts a bitmap after the renderer unloads.
     */
    private void unloadInternal() {
        cancelAndReset();
        _renderer.unload();
    }

    /**
     * Sets the ready state to allow that readiness is properly tracked.  In addition to setting the provided
     * ready state on the internal lifecycle delegate, the visibility blocker state is updated to prevent the
     * associated view's visibility from being updated when its ready state is not FULL.
     *
     * @param state the new ready state
     */
    private void setReadyState(IContentLifecycle.ReadyState state) {
        _lifecycleDelegate.setReadyState(state);
        if (state == IContentLifecycle.ReadyState.FULL) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        } else {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - " + _asset.uri;
    }

    /**
     * Each of left, top, width and height must differ by less than 3 px. Example: left 10 vs 12
     * passes, 10 vs 13 fails.
     */
    private boolean equalRectWithinThreshold(Rect rect1, Rect rect2) {
        return Math.abs(rect1.left - rect2.left) < 3 && Math.abs(rect1.top - rect2.top) < 3 && Math.abs(rect1.width() - rect2.width()) < 3 &&
                Math.abs(rect1.height() - rect2.height()) < 3;
    }

    /* @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(Canvas c) {
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }

            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
            c.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
            return;
        }

        //draw the viewport inside the canvas
        if (_renderer.isViewportScalable()) {
            if (_canvasBitmap.getDrawRect() == null) {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "If the viewport is scalable, then the draw rect must not be null - asset: %s", _asset.uri);
            } else {
                // Exact match required: a bitmap rendered at another scale is not drawn; the
                // canvas is cleared until the matching render arrives.
                if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                    try {
                        c.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getDrawRect(), null);
                        DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getDrawRect(), _asset.uri);
                    } catch (Exception e) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e);
                    }
                } else {
                    //clear the viewport, a scale event has been fired and the rendered bitmap is still not ready
                    c.drawColor(Color.TRANSPARENT);
                    DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
                }
            }
        } else {
            //otherwise, it's simply (stretch) draw
            int width = getWidth();
            int height = getHeight();
            _canvasBitmapRect.set(0, 0, width, height);
            c.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
        }

    }
}
