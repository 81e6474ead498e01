/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers one call from the page. Only one final answer goes through: after a result without
 * keepCallback, further results are dropped.
 */
public class CallbackContext {

    private static final String TAG = "CallbackContext";

    private final String _callbackId;
    private final CordovaWebView _webView;
    private boolean _finished = false;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        _callbackId = callbackId;
        _webView = webView;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (_finished) {
                Log.w(TAG, "Dropped a second answer to call " + _callbackId);
                return;
            }
            _finished = !pluginResult.getKeepCallback();
        }
        _webView.sendPluginResult(pluginResult, _callbackId);
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(int errorCode) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorCode));
    }
}
