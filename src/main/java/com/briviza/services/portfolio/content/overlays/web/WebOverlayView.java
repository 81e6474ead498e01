/*
 * Web view that shows one web overlay of an article. The constructor copies the overlay's uri,
 * scaling, background and interaction settings onto the inherited web view fields. It then builds
 * a dedicated lifecycle delegate from the injected factory and only after that runs the deferred
 * initialization. setScalingFactor scales the inner Cordova view around its top-left corner by the
 * ratio of current to anchor zoom. The same method shrinks or grows the layout size in inverse
 * proportion.
 */
package com.briviza.services.portfolio.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import com.briviza.services.portfolio.analytics.OverlayTracker;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.WebviewOverlay;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.content.IScalableContent;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory;
import com.briviza.services.portfolio.content.overlays.IOverlayView;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.webview.DpsAbstractWebView;
import com.briviza.services.portfolio.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * It represents web overlay article.
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView
{
    private final WebviewOverlay _overlay;
    private final OverlayTracker _tracker;
    
    /**
     * It holds the scaling factor of this local overlay content
     */
    private float _localScalingFactor;

    /**
     * @category Dependency_Injection
     * @category Setter_Injection
     */
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    
    /** The height before any scaling */
    private int _origHeight;
    /** The width before any scaling */
    private int _origWidth;

    /**
     * Constructor
     *
     * @param collectionContext
     * @param dynamicContentContext
     * @param overlay
     * @param signalFactory
     * @param threadUtils
     */
    public WebOverlayView(
        CollectionContext collectionContext,
        DynamicContentContext dynamicContentContext,
        WebviewOverlay overlay, 
        SignalFactory signalFactory, 
        ThreadUtils threadUtils)
    {
        // The super call reads the dynamic content as an Article; content of any other type throws
        // ClassCastException here.
        super(
            IDpsWebViewSetting.WebViewType.OVERLAY, 
            collectionContext,
            dynamicContentContext,
            overlay.id, 
            ((Article) dynamicContentContext.getDynamicContent()).isMigrated());

        // The cast repeats the one passed to super, because nothing may run before the super call
        // to keep it in a local.
        final Article article = (Article) dynamicContentContext.getDynamicContent();

        _overlay = overlay;
        // A single tracker is built per view, and getTracker returns that same instance.
        _tracker = new OverlayTracker(overlay, article, collectionContext.getCollectionElement());

        // Set web view properties
        _uri = _overlay.uri;
        // These inherited fields must be set before postConstructInitialize runs below, since that
        // initialization happens only once, after the delegate exists.
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;
        
        // Overlays use their own lifecycle delegate
        _lifecycleDelegate = this._contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _collectionContext, _backgroundExecutor, signalFactory, threadUtils);

        // The lifecycle delegate is set, so the pending initialization can run now
        postConstructInitialize();

        // If a content description has been set, for automation, then we must pass that down to the DpsCordovaWebView's view
        if (_overlay.contentDescriptionForAutomation != null)
        {
            // The description goes on the inner Cordova view, not on this wrapper, because that
            // view is the one shown.
            _dpsCordovaWebView.getView().setContentDescription(_overlay.contentDescriptionForAutomation);
        }
        
        // With the pivot at (0,0), setScaleX/Y in setScalingFactor keep the top-left corner fixed
        // instead of scaling around the centre.
        _dpsCordovaWebView.getView().setPivotX(0);
        _dpsCordovaWebView.getView().setPivotY(0);
    }

    public WebviewOverlay getArticleOverlay()
    {
        return _overlay;
    }

    @Override
    public void unloadContent()
    {
        super.unloadContent();
    }

    @Override
    public Overlay getData() {
        // Returns the same object as getArticleOverlay, typed as the base Overlay for
        // IOverlayView.
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    // ============================================================================
    // IScalableContent
    // ============================================================================

    @Override
    public void setScalingFactor(
        float anchorScalingFactor,
        float currentScalingFactor,
        Rect parentViewport,
        boolean onScaleEnd) {
        
        final float prevScaleFactor = _localScalingFactor;
        // Example: anchor 2.0 and current 3.0 give 1.5; an anchor of 0 yields Infinity or NaN.
        _localScalingFactor = currentScalingFactor / anchorScalingFactor;
        
        // The field starts at 0, so the first call always applies. Later calls with an unchanged
        // ratio skip the view and layout work.
        if (Float.compare(_localScalingFactor, prevScaleFactor)!= 0)
        {
            final View webView = _dpsCordovaWebView.getView();
            
            webView.setScaleX(_localScalingFactor);
            webView.setScaleY(_localScalingFactor);
            
            if (webView.getLayoutParams() != null)
            {
                // Resize the layout inversely to the scale, based on the size before any scaling
                if (_origHeight < 1)
                {
                    _origHeight = webView.getLayoutParams().height;
                }
                if (_origWidth < 1)
                {
                    _origWidth = webView.getLayoutParams().width;
                }        
                
                // Example: an original height of 600 at factor 1.5 becomes a layout height of 400,
                // which the 1.5 scale draws back as 600 pixels.
                webView.getLayoutParams().height = Math.round(_origHeight / this._localScalingFactor);
                webView.getLayoutParams().width = Math.round(_origWidth / this._localScalingFactor);
            }
        }
    }
 
    /**
     * Scaled viewport updates are ignored for this overlay.
     */
    @Override
    public void setViewportWhenScaled(Rect parentViewport, boolean viewInMotion)
    {
        // Not implemented
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }
    
}
