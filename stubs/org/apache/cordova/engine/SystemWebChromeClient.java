/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova.engine;

import android.webkit.WebChromeClient;

/**
 * WebChromeClient of a SystemWebViewEngine. The page reaches the plugins through the engine's
 * bridge object, so nothing here takes part in calls; dialogs keep the WebView's defaults.
 */
public class SystemWebChromeClient extends WebChromeClient {

    protected final SystemWebViewEngine parentEngine;

    public SystemWebChromeClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
