/*
 * Stand-in for the Cordova framework (web-view plugin host), written from this app's callers. The
 * registry serves org.apache.cordova:framework only from 10.0.0, which needs androidx and lacks the
 * permissionResultCallback field the app uses; the app is written for the older 5/6 API.
 */
package org.apache.cordova;

/**
 * A plugin named in config.xml: the service name the page calls and the class behind it.
 */
public class PluginEntry {

    /** Service name, as the page passes it to cordova.exec. */
    public final String service;

    /** Fully qualified name of the CordovaPlugin subclass. */
    public final String pluginClass;

    public PluginEntry(String service, String pluginClass) {
        this.service = service;
        this.pluginClass = pluginClass;
    }
}
