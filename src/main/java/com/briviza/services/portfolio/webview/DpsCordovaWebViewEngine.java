package com.briviza.services.portfolio.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

/**
 * A web-view engine specialized for Dps.
 */
public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine {

    /**
     * Invoked on resume event.
     */
    void onResume();

    /**
     * Invoked on pause event.
     */
    void onPause();

    /**
     * Preloads the content into the webview. An initial onScroll event will not be
     * emitted. You must call {@link #onResume()} to prevent an frozen WebView.
     */
    void preLoadContent();

    /**
     * Loads a url into the webview. An initial onScroll event will not be
     * emitted. You must call {@link #onResume()} to prevent an frozen WebView.
     *
     * @param url location of page to load.
     * @return true if the html content has been effectively loaded or false in any other case
     */
    boolean loadContent(String url);

    /**
     * Releases pooled resources. An initial onScroll event will not be
     * emitted.
     */
    void unloadContent();

    /**
     * Applies layout parameters to this view in its parent.
     * 
     * @param layoutParams
     *            The layout parameters for this view, cannot be {@code null}
     */
    void setLayoutParams(ViewGroup.LayoutParams layoutParams);

    /**
     * Registers a scroll listener.
     * 
     * @param scrollListener
     *            the listener to register. Must be non-null.
     */
    void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

    /**
     * Unregisters a scroll listener.
     * 
     * @param scrollListener
     *            the listener to unregister. Must be non-null.
     */
    void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

    /**
     * Returns a DPS proxied WebViewClient.
     * 
     * @return the associated webview client instance. Not null.
     */
    DpsSystemWebViewClient getWebViewClient();

}
