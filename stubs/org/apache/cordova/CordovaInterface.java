/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import android.content.Intent;

/**
 * What a plugin may ask of the host activity.
 */
public interface CordovaInterface {

    /**
     * Starts an activity whose result goes back to the given plugin's onActivityResult.
     */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    /**
     * Names the plugin that receives the next activity result.
     */
    void setActivityResultCallback(CordovaPlugin plugin);

    void requestPermission(CordovaPlugin plugin, int requestCode, String permission);

    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);

    /**
     * Receives the messages the web view posts (page started, page finished).
     *
     * @return an answer for the poster, or null
     */
    Object onMessage(String id, Object data);
}
