/*
 * Cordova plugin with a single action, getDeviceInfo, which reports whether the viewer runs as a
 * tablet or a phone; it relies on the base class initialize and needs no injected services.
 */
package com.briviza.services.portfolio.extensibility.device;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>CQMDevice</code> Cordova plugin, providing device info.
 */
public class CQMDevice extends CQMCordovaPlugin 
{
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.cordova.CordovaPlugin#execute(java.lang.String,
     * org.json.JSONArray, org.apache.cordova.CallbackContext)
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
    {
        boolean handled = true;

        if ("getDeviceInfo".equals(action)) 
        {
            JSONObject payload = new JSONObject();
            payload.put("class", MainApplication.isTablet() ? "Tablet" : "Phone");
            callbackContext.success(payload);
        } 
        else 
        {
            // Any other action returns false without logging, which tells Cordova this plugin does
            // not handle it.
            handled = false;
        }
        return handled;
    }
}
