/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Settings of a web view: the preference elements of config.xml, then the starting intent's
 * extras. Names are not case-sensitive.
 */
public class CordovaPreferences {

    private final Map<String, String> _values = new HashMap<String, String>();
    private Bundle _preferencesBundle;

    public void set(String name, String value) {
        _values.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    /**
     * Extras of the starting intent; they win over the values set here.
     */
    public void setPreferencesBundle(Bundle extras) {
        _preferencesBundle = extras;
    }

    public String getString(String name, String defaultValue) {
        if (_preferencesBundle != null) {
            Object extra = _preferencesBundle.get(name);
            if (extra == null) {
                extra = _preferencesBundle.get(name.toLowerCase(Locale.ENGLISH));
            }
            if (extra != null) {
                return extra.toString();
            }
        }
        String value = _values.get(name.toLowerCase(Locale.ENGLISH));
        return value != null ? value : defaultValue;
    }
}
