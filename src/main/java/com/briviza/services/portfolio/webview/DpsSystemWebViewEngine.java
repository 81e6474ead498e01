/*
 * A Cordova system engine that binds itself to a DpsSystemWebView and forwards content loading,
 * lifecycle, layout, scroll-listener and client lookups straight to that view, so the view holds
 * the state and the engine adds no logic of its own.
 */
package com.briviza.services.portfolio.webview;

import android.view.ViewGroup;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class DpsSystemWebViewEngine extends SystemWebViewEngine implements DpsCordovaWebViewEngine {

    private final DpsSystemWebView _dpsSystemWebView;

    public DpsSystemWebViewEngine(DpsSystemWebView webView, CordovaPreferences preferences) {
        super(webView, preferences);

        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init");
        // The view receives this engine during construction, after the Cordova superclass is set
        // up but before the field below is assigned.
        webView.initEngine(this);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init Done");

        _dpsSystemWebView = webView;
    }
    
    @Override
    public void preLoadContent() {
        _dpsSystemWebView.preLoadContent();
    }
    
    @Override
    public boolean loadContent(String startUrl) {
        // Returns whatever the view reports for starting the load of startUrl.
        return _dpsSystemWebView.loadContent(startUrl);
    }
    
    @Override
    public void unloadContent() {
        _dpsSystemWebView.unloadContent();
    }
    
    @Override
    public void onResume() {
        _dpsSystemWebView.onResume();
    }
    
    @Override
    public void onPause() {
        _dpsSystemWebView.onPause();
    }
    
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        _dpsSystemWebView.setLayoutParams(params);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener listener) {
        _dpsSystemWebView.addScrollListener(listener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener) {
        _dpsSystemWebView.removeScrollListener(listener);
    }
    
    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        // The client comes from the view, so it is whatever client the view currently holds.
        return _dpsSystemWebView.getWebViewClient();
    }

    public DpsSystemWebView getWebView() {
        return _dpsSystemWebView;
    }
    
}
