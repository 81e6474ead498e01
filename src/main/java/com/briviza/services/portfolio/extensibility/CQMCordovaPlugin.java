/*
 * Base Cordova plugin that, on initialization, takes the viewer's web view context from the
 * hosting web view so subclasses can reach collection and activity data through
 * _dpsWebViewContext. Subclasses that override initialize must call super.initialize first,
 * because the field is filled only there.
 */
package com.briviza.services.portfolio.extensibility;

import android.view.View;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.webview.DpsSystemWebView;
import com.briviza.services.portfolio.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class CQMCordovaPlugin extends CordovaPlugin 
{
    /**
     * Stays null when the web view is not a DpsSystemWebView, so subclasses check it before use.
     */
    protected DpsWebViewContext _dpsWebViewContext = null;

    /* (non-Javadoc)
     * @see org.apache.cordova.CordovaPlugin#initialize(org.apache.cordova.CordovaInterface, org.apache.cordova.CordovaWebView)
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        View view = webView.getView();
        if(view instanceof DpsSystemWebView)
        {
            _dpsWebViewContext = ((DpsSystemWebView)view).getDpsWebViewContext();
        }
        else
        {
            DpsLog.e(DpsLogCategory.PLUGIN, "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s", view);
        }
    }

}
