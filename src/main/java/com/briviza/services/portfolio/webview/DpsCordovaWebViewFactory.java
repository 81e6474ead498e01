/*
 * Builds Cordova web views for the app, each backed by a freshly created DpsSystemWebView.
 * createDpsCordovaWebView reads the content context, decides whether to load Cordova preferences
 * and plugins from config.xml, then wraps a new system web view in a DpsSystemWebViewEngine and a
 * DpsCordovaWebViewImpl and initialises it. _activeWebViews is the one counter shared across
 * calls: createWebView raises it and releaseWebView lowers it, both while holding the _webViewPool
 * lock. The factory is a singleton, so that lock and counter are shared by every caller.
 */
package com.briviza.services.portfolio.webview;

import android.app.Activity;
import android.content.Context;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.utils.ExtensibilityUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

/**
 * Creates Cordova WebView instances.
 */
@Singleton
public class DpsCordovaWebViewFactory {
    
    /**
     * Raised in createWebView and lowered in releaseWebView, always under the _webViewPool
     * monitor.
     */
    private int _activeWebViews = 0;

    @Inject
    ExtensibilityUtils _extensibilityUtils;

    /**
     * Its monitor serialises web view creation and release.
     */
    private final Stack<DpsSystemWebView> _webViewPool = new Stack<DpsSystemWebView>();

    @Inject
    public DpsCordovaWebViewFactory(BackgroundExecutor executor) {

    }

    /**
     * Creates a Cordova DPS web-view.
     * 
     * @param dpsWebViewContext
     *            the context to create the web-view with. Not-null.
     * @return the associated webview instance. Not null.
     */
    public DpsCordovaWebView createDpsCordovaWebView(DpsWebViewContext dpsWebViewContext) {
        // These empty defaults are used as they stand when Cordova setup is skipped, giving the
        // engine empty preferences and no plugins.
        CordovaPreferences cordovaPreferences = new CordovaPreferences();
        ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();
        
        DynamicContentContext context = dpsWebViewContext.getContentContext();
        // A missing content context and a context with no dynamic content both end up as null
        // here.
        ContentElement dynamicContent = context == null ? null : context.getDynamicContent();
        
        CordovaInterfaceImpl cordovaInterface = new DpsCordovaInterfaceImpl(dpsWebViewContext);
        
        // With no dynamic content, Cordova setup is on by default; only dynamic content can turn
        // it off, through isExtensibilityEnabled.
        boolean initDpsSystemWebViewEngineCordova = dynamicContent != null ? _extensibilityUtils.isExtensibilityEnabled(dynamicContent) : true;
        if (initDpsSystemWebViewEngineCordova) {
            Activity activity = dpsWebViewContext.getDpsActivity();
            ConfigXmlParser parser = new ConfigXmlParser();
            // Preferences and plugin entries come from the activity's config.xml, so parse must
            // run before either getter below.
            parser.parse(activity);
            cordovaPreferences = parser.getPreferences();
            // The activity's intent extras are attached as a preferences bundle on top of the
            // config.xml values.
            cordovaPreferences.setPreferencesBundle(activity.getIntent().getExtras());
            // Adds the app's package name under the applicationId preference.
            cordovaPreferences.set("applicationId", MainApplication.getAppContext().getPackageName());
            pluginEntries = parser.getPluginEntries();
        }

        DpsSystemWebViewEngine dpsSystemWebViewEngine = new DpsSystemWebViewEngine(getWebView(dpsWebViewContext), cordovaPreferences);
        DpsCordovaWebView createdWebView = new DpsCordovaWebViewImpl(dpsSystemWebViewEngine);

        // A freshly built CordovaWebViewImpl has not been initialised, so in practice init runs
        // here with the chosen plugins and preferences.
        if (!createdWebView.isInitialized()) {
            createdWebView.init(cordovaInterface, pluginEntries, cordovaPreferences);
        }
        // init sets up the plugin manager passed here, so this call has to come after it.
        cordovaInterface.onCordovaInit(createdWebView.getPluginManager());

        return createdWebView;
    }

    /**
     * Releases a system web-view instance.
     * 
     * @param releasedWebView
     *            the web-view to release. Non-null.
     */
    public void releaseWebView(DpsCordovaWebView releasedWebView) {
        synchronized (_webViewPool) {
            // The counter is lowered under the same lock that createWebView uses to raise it.
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");
            ((DpsSystemWebViewEngine) releasedWebView.getEngine()).getWebView();
            _activeWebViews--;
        }
    }

    /**
     * Does nothing.
     */
    public void prime(Context primingContext) {
    }

    /**
     * Creates a new web-view instance bound to the given context.
     * 
     * @param dpsWebViewContext
     *            Non-null.
     * 
     * @return Non-null.
     */
    private DpsSystemWebView getWebView(DpsWebViewContext dpsWebViewContext) {
        synchronized (_webViewPool) {
            // Each call builds a new web view, binds it to the activity given by the context, then
            // attaches the full DpsWebViewContext.
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");
            DpsSystemWebView lookedUpWebView = createWebView(dpsWebViewContext.getDpsActivity());
            lookedUpWebView.setContext(dpsWebViewContext);
            return lookedUpWebView;
        }
    }

    /**
     * Creates a new Cordova WebView instance.
     * 
     * @param context
     *            Non-null.
     * @return the associated webview instance. Not null.
     */
    private DpsSystemWebView createWebView(Context context) {
        // Counted before construction, inside the caller's lock on _webViewPool.
        _activeWebViews++;
        return new DpsSystemWebView(context);
    }

}
