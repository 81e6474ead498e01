/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaInterface;

/**
 * The Android WebView behind a SystemWebViewEngine. Clients set before init stay; init only fills
 * in the ones still missing.
 */
public class SystemWebView extends WebView {

    protected SystemWebViewEngine parentEngine;
    protected CordovaInterface cordova;
    private SystemWebViewClient _viewClient;
    private SystemWebChromeClient _chromeClient;

    public SystemWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void init(SystemWebViewEngine parentEngine, CordovaInterface cordova) {
        this.parentEngine = parentEngine;
        this.cordova = cordova;
        if (_viewClient == null) {
            setWebViewClient(new SystemWebViewClient(parentEngine));
        }
        if (_chromeClient == null) {
            setWebChromeClient(new SystemWebChromeClient(parentEngine));
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        if (client instanceof SystemWebViewClient) {
            _viewClient = (SystemWebViewClient) client;
        }
        super.setWebViewClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (client instanceof SystemWebChromeClient) {
            _chromeClient = (SystemWebChromeClient) client;
        }
        super.setWebChromeClient(client);
    }
}
