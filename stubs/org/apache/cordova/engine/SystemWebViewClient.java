/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova.engine;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.PluginManager;

/**
 * WebViewClient of a SystemWebViewEngine. There is no navigation whitelist: every URL loads in
 * place and every request goes to the network or the file system. Page starts and finishes are
 * posted to the host as "onPageStarted" and "onPageFinished" messages.
 */
public class SystemWebViewClient extends WebViewClient {

    protected final SystemWebViewEngine parentEngine;

    public SystemWebViewClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        postMessage("onPageStarted", url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        postMessage("onPageFinished", url);
    }

    private void postMessage(String id, Object data) {
        PluginManager pluginManager = parentEngine != null ? parentEngine.pluginManager : null;
        if (pluginManager != null) {
            pluginManager.postMessage(id, data);
        }
    }
}
