/*
 * Builds a pannable, zoomable overlay. The asset is wrapped in a content view and placed in a
 * ScrollView2D sized to the overlay bounds: a plain AssetView for raster assets, or a crossfade
 * between a full-page view and a viewport-rendered view for PDF assets. The overlay starts
 * disabled, meaning its content is hidden, scrolling and scaling are off, and it is reset to the
 * default scale and initial scroll position. A single tap enables it, while a double tap or loss
 * of focus disables it again. Lifecycle events go through an overlay delegate that passes most of
 * them on to the content view's own delegate.
 */
package com.briviza.services.portfolio.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.ImagePanOverlay;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.articlemodel.RasterAsset;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.AssetView;
import com.briviza.services.portfolio.content.CrossfadeView;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.content.LoadPriority;
import com.briviza.services.portfolio.content.RendererFactory;
import com.briviza.services.portfolio.content.ScrollView2D;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegate;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView
{
    @Inject
    RendererFactory _rendererFactory;

    @Inject
    ViewFactory _viewFactory;

    private final DynamicContentContext _contentContext;
    private final ImagePanOverlay _overlay;
    private final IContent _contentView;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ScrollView2D _scrollView;
    /**
     * Stores whether the scale limits allow zoom, so that enabling the overlay restores this value
     * rather than always turning scaling on.
     */
    private final boolean _scalingEnabled;
    /**
     * Scroll position restored every time the overlay is disabled; computed once in the
     * constructor.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;

    public ImagePanOverlayView(final CollectionContext context, final DynamicContentContext contentContext, final ImagePanOverlay overlay, final float anchorScale, final SignalFactory signalFactory)
    {
        if(context == null || contentContext == null || overlay == null)
            throw new IllegalArgumentException("context and overlay must not be null");
        // Injection has to happen before the factories are used below; without it _rendererFactory
        // and _viewFactory would be null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _contentContext = contentContext;
        _overlay = overlay;
        // The starting viewport defaults to the whole asset when the overlay declares none.
        final Rect r = _overlay.initialViewport == null ? new Rect(0, 0, _overlay.asset.size.width, _overlay.asset.size.height) : _overlay.initialViewport;
        // set up content view
        if(_overlay.asset instanceof RasterAsset) {
            _contentView = new AssetView(context, _overlay.asset, _rendererFactory.rendererForAsset(_overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScale, 1.0f, signalFactory);
        } else if(_overlay.asset instanceof PdfAsset) {
            // build fader content
            final AssetView foreground = new AssetView(context, _overlay.asset, _rendererFactory.rendererForAsset(_overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScale, 1.0f, signalFactory);
            final AssetView viewport = new AssetView(context, _overlay.asset, _rendererFactory.rendererForPdfAsset((PdfAsset)_overlay.asset, true, null) , LoadPriority.ContentType.OVERLAY_VIEWPORT, anchorScale, 1.0f, signalFactory);
            _contentView = new CrossfadeView(context.getActivity(), LoadPriority.ContentType.OVERLAY, null, foreground, viewport, signalFactory, 200);
        } else {
            throw new IllegalArgumentException("Unhandled asset type " + _overlay.asset);
        }

        // set up lifecycle delegate
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView(){
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location){
                super.onNear(subPriority, location);
                _contentView.getLifecycleDelegate().onNear(subPriority, location);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location){
                super.onFar(subPriority, location);
                _contentView.getLifecycleDelegate().onFar(subPriority, location);
            }

            @Override
            public void onOutside(){
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar(){
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus(){
                super.onFocus();
            }

            @Override
            public void onUnfocus(){
                super.onUnfocus();
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState(){
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        // create scroller and set dimensions
        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        final float boundsWidth = (float)_overlay.bounds.width();
        final float boundsHeight = (float)_overlay.bounds.height();
        // Chunk counts measure the asset in bound-sized pages, for example a 1600-wide asset in
        // 400-wide bounds gives 4.0; no snapping is applied.
        final float horizontalChunkCount = ((float)_overlay.asset.size.width) / boundsWidth;
        final float verticalChunkCount = ((float)_overlay.asset.size.height) / boundsHeight;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, _overlay.bounds.width(), horizontalChunkCount, _overlay.bounds.height(), verticalChunkCount, false);

        // set scale limits
        final float minScale = Math.min(Math.max(boundsWidth / (float)_overlay.asset.size.width, boundsHeight / (float)_overlay.asset.size.height), 1.0f);
        final float maxScale = 1.0f;
        // Zooms so the starting viewport fills the bounds, clamped to the limits. An 800x300
        // viewport in 400x300 bounds gives max(0.5, 1.0) = 1.0.
        float initialScale = Math.max(boundsWidth / (float)r.width(), boundsHeight / (float)r.height());
        initialScale = Math.min(Math.max(initialScale, minScale), maxScale);
        // add main content view
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(_overlay.asset.size.width, _overlay.asset.size.height));

        _scalingEnabled = minScale != maxScale;
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(minScale, maxScale, initialScale, true);

        _scrollView.setDoubletapEnabled(false);

        // At initialScale 1.0 this is just the viewport's top-left corner. Otherwise it is shifted
        // by the anchor point: anchor x 0.5, bounds width 400 and scale 0.5 give 0.5 * 400 * -0.5
        // = -100 added to r.left.
        _initialScrollX = (int)(r.left + _overlay.anchorPoint.x * boundsWidth * (initialScale - 1.0f));
        _initialScrollY = (int)(r.top + _overlay.anchorPoint.y * boundsHeight * (initialScale - 1.0f));

        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // Each gesture acts only in the opposite state and returns true only when it changed
        // something: a single tap enables a hidden overlay, and a double tap disables a visible
        // one.
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e){
                boolean result = false;
                if(_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    setOverlayEnabled(true);
                    result = true;
                }
                return result;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e){
                boolean result = false;
                if(_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    setOverlayEnabled(false);
                    result = true;
                }
                return result;
            }
        });
        setOverlayEnabled(false);
    }

    /**
     * When disabling, scaling is switched off, the scale is reset and any running animation is
     * finished before the initial scroll position is applied.
     */
    private void setOverlayEnabled(final boolean enable){
        if(enable) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY, false, true);
        }
    }

    @Override
    public View getView()
    {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    /**
     * Layer type and memory estimate come only from the content view; the scroll view itself is
     * not counted.
     */
    @Override
    public boolean setLayerType(final int layerType)
    {
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state)
    {
        return _contentView.getMemoryEstimate(state);
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }
}
