/*
 * Bundles what a DPS web view needs from its host: an activity and a settings object fixed at
 * construction, plus five element hooks supplied later through config. Setting getters read
 * through to the settings object on every call. The hook getters and callbacks fall back to false,
 * null or no action until config provides the matching hook, so a view can query this context
 * before its element is wired up.
 */
package com.briviza.services.portfolio.webview;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.VisibilityOverrider;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.overlays.IOverlayView;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.utils.DpsActivity;

public class DpsWebViewContext {

    private final DpsActivity _dpsActivity;
    private final IDpsWebViewSetting _dpsWebViewSetting;

    private VisibilityOverrider _visibilityOverrider = null;
    private HasOnGestureListener _hasOnGestureListener = null;
    private HasOnDoubleTapListener _hasOnDoubleTapListener = null;
    private IContent _content = null;
    private IDpsWebViewCallback _dpsWebViewCallback = null;

    /**
     * Activity and settings are final; everything else starts null and is set only by config.
     */
    public DpsWebViewContext(DpsActivity activity, IDpsWebViewSetting setting) {
        _dpsActivity = activity;
        _dpsWebViewSetting = setting;
    }

    // Interface to the Elements
    public void config(VisibilityOverrider visibilityOverrider,
                       HasOnGestureListener hasOnGestureListener,
                       HasOnDoubleTapListener hasOnDoubleTapListener,
                       IContent content,
                       IDpsWebViewCallback dpsWebViewCallback) {
        // Each call replaces all five hooks, and any hook passed as null brings back the default
        // answers of the getters below.
        _visibilityOverrider = visibilityOverrider;
        _hasOnGestureListener = hasOnGestureListener;
        _hasOnDoubleTapListener = hasOnDoubleTapListener;
        _content = content;
        _dpsWebViewCallback = dpsWebViewCallback;
    }
    
    // Interface to DpsAbstractWebView
    public DpsActivity getDpsActivity() {
        return _dpsActivity;
    }

    public CollectionContext getCollectionContext() {
        // Nothing is cached here, so each call asks the settings object again.
        return _dpsWebViewSetting.getCollectionContext();
    }

    public ContentElement getContentElement() {
        return _dpsWebViewSetting.getContentElement();
    }

    public String getWebViewId() {
        return _dpsWebViewSetting.getWebViewId();
    }

    public IDpsWebViewSetting.WebViewType getWebViewType() {
        return _dpsWebViewSetting.getWebViewType();
    }

    public boolean isMigrated() {
        return _dpsWebViewSetting.isMigrated();
    }
    
    public boolean scaleContentToFit() {
        return _dpsWebViewSetting.scaleContentToFit();
    }

    public boolean useTransparentBackground() {
        return _dpsWebViewSetting.useTransparentBackground();
    }

    public boolean userInteractionEnabled() {
        return _dpsWebViewSetting.userInteractionEnabled();
    }

    public boolean actingVisible() {
        // With no overrider, the view is reported as not acting visible.
        return _visibilityOverrider != null ? _visibilityOverrider.actingVisible() : false;
    }
    
    public OnGestureListener getOnGestureListener() {
        // Returns null when no gesture source was given through config.
        return _hasOnGestureListener != null ? _hasOnGestureListener.getOnGestureListener() : null;
    }
    
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _hasOnDoubleTapListener != null ? _hasOnDoubleTapListener.getOnDoubleTapListener() : null;
    }

    public IContentLifecycle getLifecycleDelegate() {
        // Returns null when no content is configured.
        return _content != null ? _content.getLifecycleDelegate() : null;
    }

    public Overlay getData() {
        // Overlay data exists only when the configured content is an IOverlayView; other content,
        // or none, gives null.
        return _content instanceof IOverlayView ? ((IOverlayView)_content).getData() : null;
    }

    public DynamicContentContext getContentContext() {
        return _dpsWebViewSetting.getContentContext();
    }

    public boolean rejectOnTouchEvent(MotionEvent event) {
        // Without a callback, touch events are never rejected.
        return _dpsWebViewCallback != null? _dpsWebViewCallback.rejectOnTouchEvent(event) : false;
    }

    public void onPageFinished() {
        // Page-finished and scroll events are dropped silently when no callback is configured.
        if (_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onPageFinished();
        }
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
