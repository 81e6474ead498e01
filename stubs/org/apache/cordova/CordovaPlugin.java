/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base class of a plugin named in res/xml/config.xml. The plugin manager creates it by reflection
 * (public no-arg constructor) on its first call, runs initialize, then execute for each call.
 */
public class CordovaPlugin {

    public CordovaPlugin() {
    }

    /**
     * Called once, before the first execute.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    }

    /**
     * Runs an action asked for by the page. The answer goes back through callbackContext, now or
     * later.
     *
     * @return false if the action is unknown; the page then gets an invalid-action error
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /**
     * Called when the web view is destroyed.
     */
    public void onDestroy() {
    }

    /**
     * Receives the result of an activity started through CordovaInterface.startActivityForResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Receives the result of a permission request made through CordovaInterface.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }
}
