/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;

/**
 * Default CordovaInterface on top of an activity. The activity hands activity and permission
 * results back through onActivityResult and onRequestPermissionResult.
 */
public class CordovaInterfaceImpl implements CordovaInterface {

    private static final String TAG = "CordovaInterfaceImpl";

    protected final Activity activity;
    protected final ExecutorService threadPool;
    protected PluginManager pluginManager;
    /** Plugin waiting for an activity result; cleared once the result is delivered. */
    protected CordovaPlugin activityResultCallback;
    /** Plugin waiting for a permission result; cleared once the result is delivered. */
    protected CordovaPlugin permissionResultCallback;

    public CordovaInterfaceImpl(Activity activity, ExecutorService threadPool) {
        this.activity = activity;
        this.threadPool = threadPool;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        setActivityResultCallback(command);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            activityResultCallback = null;
            throw e;
        }
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        requestPermissions(plugin, requestCode, new String[] { permission });
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        permissionResultCallback = plugin;
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * Called once the web view is initialized, with the plugin manager it created.
     */
    public void onCordovaInit(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Delivers an activity result to the plugin that asked for it.
     *
     * @return true if a plugin was waiting for it
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback == null) {
            Log.w(TAG, "Activity result " + requestCode + " arrived with no plugin waiting for it");
            return false;
        }
        callback.onActivityResult(requestCode, resultCode, intent);
        return true;
    }

    /**
     * Delivers a permission result to the plugin that asked for it.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        CordovaPlugin callback = permissionResultCallback;
        permissionResultCallback = null;
        if (callback != null) {
            callback.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
