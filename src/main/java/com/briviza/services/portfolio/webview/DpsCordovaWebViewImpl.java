package com.briviza.services.portfolio.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

/**
 * Default implementation of a DPS Cordova WebView
 */
public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView
{

    /**
     * The engine is kept with its DPS type so the DPS-only calls can be forwarded to it. It is the
     * same object handed to the superclass.
     */
    private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;

    public DpsCordovaWebViewImpl(DpsCordovaWebViewEngine engine) {
        super(engine);
        _dpsCordovaWebViewEngine = engine;
    }
    
    /**
     * {@inheritDoc}
     * This is point to the specialized engine method
     */
    @Override
    public void preLoadContent() {
        _dpsCordovaWebViewEngine.preLoadContent();
    }
    

    /**
     * {@inheritDoc}
     * This is point to the specialized engine method
     */
    @Override
    public boolean loadContent(String url) {
        // The engine's result is passed through unchanged: true only when the content was actually
        // loaded.
        return _dpsCordovaWebViewEngine.loadContent(url);
    }

    /**
     * {@inheritDoc}
     * This is point to the specialized engine method
     */
    @Override
    public void unloadContent() {
        _dpsCordovaWebViewEngine.unloadContent();
    }

    /**
     * {@inheritDoc}
     * This is point to the specialized engine method
     */
    @Override
    public void onResume() {
        // Only the engine is notified here; these methods do not call the superclass pause and
        // resume handling.
        _dpsCordovaWebViewEngine.onResume();
    }

    /**
     * {@inheritDoc}
     * This is point to the specialized engine method
     */
    @Override
    public void onPause() {
        _dpsCordovaWebViewEngine.onPause();
    }

    /**
     * {@inheritDoc}
     * This is point to the specialized engine method
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Layout parameters are applied through the engine to its underlying view.
        _dpsCordovaWebViewEngine.setLayoutParams(layoutParams);
    }

    /**
     * {@inheritDoc}
     * This is point to the specialized engine method
     */
    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
       _dpsCordovaWebViewEngine.addScrollListener(scrollListener);
    }

    /**
     * {@inheritDoc}
     * This is point to the specialized engine method
     */
    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        _dpsCordovaWebViewEngine.removeScrollListener(scrollListener);
    }

    /**
     * {@inheritDoc}
     * This is point to the specialized engine method
     */
    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsCordovaWebViewEngine.getWebViewClient();
    }
}
