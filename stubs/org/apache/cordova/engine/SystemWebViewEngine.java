/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova.engine;

import android.view.View;
import android.webkit.JavascriptInterface;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;

/**
 * Engine on Android's WebView. init exposes the bridge that www/cordova.js calls:
 * _cordovaNative.exec(service, action, callbackId, argsJson).
 */
public class SystemWebViewEngine implements CordovaWebViewEngine {

    /** Name of the bridge object in the page. */
    static final String BRIDGE_NAME = "_cordovaNative";

    protected final SystemWebView webView;
    protected final CordovaPreferences preferences;
    protected CordovaWebView parentWebView;
    protected CordovaInterface cordova;
    protected PluginManager pluginManager;

    public SystemWebViewEngine(SystemWebView webView, CordovaPreferences preferences) {
        this.webView = webView;
        this.preferences = preferences;
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager) {
        if (this.cordova != null) {
            throw new IllegalStateException("SystemWebViewEngine is already initialized");
        }
        this.parentWebView = parentWebView;
        this.cordova = cordova;
        this.pluginManager = pluginManager;
        webView.init(this, cordova);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(pluginManager), BRIDGE_NAME);
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void evaluateJavascript(String js) {
        webView.evaluateJavascript(js, null);
    }

    @Override
    public void destroy() {
        webView.destroy();
    }

    /**
     * The object the page calls. Calls arrive on the WebView's bridge thread.
     */
    private static class Bridge {

        private final PluginManager _pluginManager;

        Bridge(PluginManager pluginManager) {
            _pluginManager = pluginManager;
        }

        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String argsJson) {
            _pluginManager.exec(service, action, callbackId, argsJson);
        }
    }
}
