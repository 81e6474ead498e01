/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

import org.json.JSONObject;

/**
 * CordovaWebView on top of an engine. Plugin answers reach the page through the callback hook of
 * www/cordova.js: cordova.callbackFromNative(callbackId, status, message, keepCallback).
 */
public class CordovaWebViewImpl implements CordovaWebView {

    private final CordovaWebViewEngine _engine;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private CordovaInterface _cordova;
    private CordovaPreferences _preferences;
    private PluginManager _pluginManager;
    private volatile boolean _destroyed = false;

    public CordovaWebViewImpl(CordovaWebViewEngine engine) {
        _engine = engine;
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        if (_cordova != null) {
            throw new IllegalStateException("CordovaWebView is already initialized");
        }
        _cordova = cordova;
        _preferences = preferences;
        _pluginManager = new PluginManager(this, cordova, pluginEntries);
        _engine.init(this, cordova, _pluginManager);
    }

    @Override
    public boolean isInitialized() {
        return _cordova != null;
    }

    @Override
    public View getView() {
        return _engine.getView();
    }

    @Override
    public CordovaWebViewEngine getEngine() {
        return _engine;
    }

    @Override
    public PluginManager getPluginManager() {
        return _pluginManager;
    }

    @Override
    public CordovaPreferences getPreferences() {
        return _preferences;
    }

    @Override
    public void loadUrl(String url) {
        _engine.loadUrl(url);
    }

    /**
     * Plugins answer from any thread; the script runs on the main thread, in the order the answers
     * came. A NO_RESULT that keeps the callback tells the page nothing and is not sent.
     */
    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        if (result.getStatus() == PluginResult.Status.NO_RESULT && result.getKeepCallback()) {
            return;
        }
        final String js = "window.cordova && cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + result.getStatus().ordinal() + "," + result.getMessage() + "," + result.getKeepCallback() + ");";
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_destroyed) {
                    _engine.evaluateJavascript(js);
                }
            }
        });
    }

    @Override
    public void handleDestroy() {
        if (_destroyed) {
            return;
        }
        _destroyed = true;
        if (_pluginManager != null) {
            _pluginManager.onDestroy();
        }
        _engine.destroy();
    }
}
