/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer to one call from the page: a status, an optional message, and whether the page's
 * callback stays registered for more answers.
 */
public class PluginResult {

    /**
     * The ordinal is what the page receives: 0 keeps quiet, 1 calls the success callback, any
     * other calls the error callback.
     */
    public enum Status {
        NO_RESULT,
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR
    }

    private final Status _status;
    /** The message as JavaScript source: JSON text, a quoted string, a number or null. */
    private final String _encodedMessage;
    private boolean _keepCallback = false;

    public PluginResult(Status status) {
        _status = status;
        _encodedMessage = "null";
    }

    public PluginResult(Status status, JSONObject message) {
        _status = status;
        _encodedMessage = message != null ? message.toString() : "null";
    }

    public PluginResult(Status status, JSONArray message) {
        _status = status;
        _encodedMessage = message != null ? message.toString() : "null";
    }

    public PluginResult(Status status, String message) {
        _status = status;
        _encodedMessage = message != null ? JSONObject.quote(message) : "null";
    }

    public PluginResult(Status status, int message) {
        _status = status;
        _encodedMessage = Integer.toString(message);
    }

    public void setKeepCallback(boolean keepCallback) {
        _keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return _keepCallback;
    }

    public Status getStatus() {
        return _status;
    }

    /**
     * @return the message as JavaScript source
     */
    public String getMessage() {
        return _encodedMessage;
    }
}
