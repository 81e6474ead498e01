/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import android.view.View;

/**
 * The view implementation behind a CordovaWebView.
 */
public interface CordovaWebViewEngine {

    /**
     * Installs the clients and the page-to-native bridge that routes calls to the plugin manager.
     */
    void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager);

    View getView();

    void loadUrl(String url);

    /**
     * Runs a script in the page. Called on the main thread.
     */
    void evaluateJavascript(String js);

    void destroy();
}
