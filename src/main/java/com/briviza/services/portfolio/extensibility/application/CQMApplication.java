/*
 * Cordova plugin that answers the web page's requests for application info. initialize reads the
 * installed package info and the current publication once, through the web view context set by the
 * base class. On each getApplicationInfo call, execute builds a JSON payload from those values
 * plus the viewer version and the push token. watchApplicationInfo only registers a callback that
 * is kept open.
 */
package com.briviza.services.portfolio.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.extensibility.CQMCordovaPlugin;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.push.PushService;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CQMApplication Cordova plugin, providing application info.
 */
public class CQMApplication extends CQMCordovaPlugin
{
    /**
     * Null when the web view context was missing or the package lookup failed; in that case
     * getApplicationInfo is not answered.
     */
    private PackageInfo         _packageInfo      = null;
    /**
     * Null when there is no web view context or no current publication is returned; the sharing
     * and search flags then report false.
     */
    private Publication         _publication      = null;
    /**
     * Filled by the application graph injection in initialize and read for the push token in
     * getApplicationInfo.
     */
    @Inject
    PushService _pushService;
    
    /*
     * (non-Javadoc)
     * 
     * @see org.apache.cordova.CordovaPlugin#initialize(org.apache.cordova.CordovaInterface,
     *      org.apache.cordova.CordovaWebView)
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        // Must run first, because it sets _dpsWebViewContext, which everything below depends on.
        super.initialize(cordova, webView);
        // Fills the @Inject fields of this plugin from the application's object graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        if(_dpsWebViewContext != null)
        {
            CollectionContext collectionContext = _dpsWebViewContext.getCollectionContext();
            // Look for the package info
            Activity activity = collectionContext.getActivity();
            _publication = collectionContext.getPublication().getCurrent();
            try
            {
                // Flags 0 requests the basic package info, which carries the versionName and
                // applicationInfo used in execute.
                _packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            }
            catch(PackageManager.NameNotFoundException e)
            {
                DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Failed to get package info.");
            }
        }
        else 
        {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "_dpsWebViewContext is NULL.");
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.cordova.CordovaPlugin#execute(java.lang.String,
     * org.json.JSONArray,
     * org.apache.cordova.CallbackContext)
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        boolean handled = true;
        // When _packageInfo is null this branch is skipped, so getApplicationInfo falls through to
        // the unsupported branch and returns false.
        if("getApplicationInfo".equals(action) && _packageInfo != null)
        {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "getApplicationInfo is called");

            JSONObject payload = new JSONObject();
            payload.put("id", _packageInfo.applicationInfo.packageName);
            payload.put("version", _packageInfo.versionName);
            payload.put("runtimeVersion", MainApplication.getViewerVersion());
            payload.put("isSocialSharingEnabled", _publication != null && _publication.isSocialSharingEnabled());
            payload.put("isAppSearchEnabled", _publication != null && _publication.isSearchEnabled());
            payload.put("pushNotificationToken", _pushService.getGcmToken());
            callbackContext.success(payload);
        }
        else if ("watchApplicationInfo".equals(action))
        {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "watchApplicationInfo is called");
            
            // NO_RESULT with keepCallback leaves the JavaScript callback registered, so later
            // results can be delivered through the same callbackContext.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
        else
        {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Unsupported method: %s", action);
            handled = false;
        }
        return handled;
    }
}
