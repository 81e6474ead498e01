/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import android.view.View;

import java.util.List;

/**
 * A web view that hosts plugins.
 */
public interface CordovaWebView {

    /**
     * Creates the plugin manager and sets up the engine. Runs once.
     */
    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    boolean isInitialized();

    View getView();

    CordovaWebViewEngine getEngine();

    PluginManager getPluginManager();

    CordovaPreferences getPreferences();

    void loadUrl(String url);

    /**
     * Hands a plugin's answer to the page's callback with the given id.
     */
    void sendPluginResult(PluginResult result, String callbackId);

    /**
     * Tells the plugins and destroys the underlying view.
     */
    void handleDestroy();
}
