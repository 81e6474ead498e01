/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Routes the page's calls to the plugins of config.xml. A plugin is created on its first call and
 * initialized before its first execute.
 */
public class PluginManager {

    private static final String TAG = "PluginManager";

    private final CordovaWebView _webView;
    private final CordovaInterface _cordova;
    private final Map<String, PluginEntry> _entries = new HashMap<String, PluginEntry>();
    private final Map<String, CordovaPlugin> _plugins = new LinkedHashMap<String, CordovaPlugin>();
    private boolean _destroyed = false;

    public PluginManager(CordovaWebView webView, CordovaInterface cordova, Collection<PluginEntry> pluginEntries) {
        _webView = webView;
        _cordova = cordova;
        for (PluginEntry entry : pluginEntries) {
            _entries.put(entry.service, entry);
        }
    }

    /**
     * Runs a call from the page, on the thread it came on.
     *
     * @param service the feature name in config.xml
     * @param action the plugin's action
     * @param callbackId the page's id for the answer
     * @param rawArgs the arguments as a JSON array
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, _webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            Log.w(TAG, "No plugin for service " + service);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION, "Unknown service: " + service));
            return;
        }
        try {
            JSONArray args = new JSONArray(rawArgs == null ? "[]" : rawArgs);
            if (!plugin.execute(action, args, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Invalid action: " + action));
            }
        } catch (JSONException e) {
            Log.w(TAG, service + "." + action + " failed", e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        } catch (RuntimeException e) {
            Log.e(TAG, service + "." + action + " failed", e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, String.valueOf(e)));
        }
    }

    /**
     * Returns the plugin of a service, creating and initializing it on first use.
     *
     * @return null if config.xml names no such service or its class cannot be created
     */
    public synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = _plugins.get(service);
        if (plugin == null && !_destroyed) {
            PluginEntry entry = _entries.get(service);
            if (entry == null) {
                return null;
            }
            try {
                plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e(TAG, "Cannot create plugin " + entry.pluginClass, e);
                return null;
            }
            plugin.initialize(_cordova, _webView);
            _plugins.put(service, plugin);
        }
        return plugin;
    }

    /**
     * Hands a message to the host (CordovaInterface.onMessage).
     */
    public Object postMessage(String id, Object data) {
        return _cordova.onMessage(id, data);
    }

    /**
     * Tells every created plugin that the web view is going away.
     */
    public synchronized void onDestroy() {
        _destroyed = true;
        for (CordovaPlugin plugin : _plugins.values()) {
            plugin.onDestroy();
        }
        _plugins.clear();
    }
}
