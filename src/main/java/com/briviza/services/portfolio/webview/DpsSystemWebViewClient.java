/*
 * Extends the Cordova system WebView client to route page navigation, resource loading and page
 * lifecycle for article and overlay web content. The constructor fills the injected helpers from
 * the application graph, then derives whether extensibility is on and seeds the scale factor from
 * device density. URL loads are first mapped from shared-resource form, then passed to Cordova or
 * claimed for navto/goto navigation on the UI thread. Resource requests are answered from plugin
 * assets or converted local files, finished pages get bridge scripts injected, and scale changes
 * are tracked for the scale getters.
 */
package com.briviza.services.portfolio.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.NavigationController;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.ExtensibilityUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.UriUtils;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

public class DpsSystemWebViewClient extends SystemWebViewClient {

    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject DpsPluginJSInterceptor _dpsPluginJSInterceptor;
    @Inject ExtensibilityUtils _extensibilityUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final boolean _isMigrated;
    private final boolean _extensibilityEnabled;

    private float _initialScaleFactor = Float.NaN;
    private float _scaleFactor = Float.NaN;

    public DpsSystemWebViewClient(DpsSystemWebViewEngine dpsSystemWebViewEngine, CollectionContext collectionContext, DynamicContentContext contentContext, boolean isMigrated) {
        super(dpsSystemWebViewEngine);
        // Injection must happen before the two lines below read _extensibilityUtils and
        // _deviceUtils, because those fields are null until this call returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _isMigrated = isMigrated;
        // Without a content context, extensibility is treated as enabled, so both Cordova handling
        // and plugin JS delivery stay active.
        _extensibilityEnabled = _contentContext != null ? _extensibilityUtils.isExtensibilityEnabled(_contentContext.getDynamicContent()) : true;
        // Seeds the current scale with device density so getScaleFactor has a value before the
        // first onScaleChanged call.
        _scaleFactor = _deviceUtils.getDeviceDensity();
    }

    /**
     * Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView. Shared resource URLs
     * are converted before the URL is checked for being resolvable; navto/goto URLs are dispatched to the navigation controller.
     *
     * @param view   The WebView that is initiating the callback.
     * @param url    The URL to be loaded.
     * @return  True if the URL is not resolvable or has been handled here, false to let the WebView load it.
     *
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean res = false;

        Uri newUri = Uri.parse(url);

        if (_contentContext != null)
        {
            // The converted URI is used only for the resolvability check and Cordova handling; the
            // navto/goto test further down re-parses the original url.
            newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), Uri.parse(url));
        }

        // An unresolvable URI is claimed here, and because res becomes true it never reaches
        // Cordova or the navigation checks.
        if (!UriUtils.isResolvableUri(newUri, _networkUtils))
        {
            res = true;
        }
        else if (_extensibilityEnabled)
        {
            res = super.shouldOverrideUrlLoading(view, newUri.toString());
        }

        // If it is not handled, see if it's navto/goto.
        if (!res && _collectionContext != null)
        {
            // Schemes are compared ignoring case, so NAVTO and navto both match; the controller
            // call is posted to the UI thread and the load is reported as handled straight away.
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uriToOverride = Uri.parse(url);
            // Do the navto here
            if ("navto".equalsIgnoreCase(uriToOverride.getScheme()))
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navController.handleNavToUri(uriToOverride);
                    }
                });
                res = true;
            }

            // Do the goto here
            if ("goto".equalsIgnoreCase(uriToOverride.getScheme()))
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navController.handleGoToUri(uriToOverride);
                    }
                });
                res = true;
            }
        }

        // Logs the final decision together with the original, unconverted URL.
        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s", res, url);

        return res;
    }

    /**
     * Given an url, this method intercepts any local resource and returns it from local storage. Shared resource urls
     * are converted into the uri from which the content can be fetched.
     *
     * @param view   The WebView that is initiating the callback.
     * @param url    The URL to be loaded.
     * @return An instance of WebResourceResponse of the locally stored resource so that WebView can render it.
     *
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        if (_extensibilityEnabled)
        {
            // A response from the Cordova client wins outright and gets none of the cache headers
            // added below.
            response = super.shouldInterceptRequest(view, url);
            if (response != null) {
                return response;
            }

            // check if need to deliver plugin's js
            if (MimeTypeMap.getFileExtensionFromUrl(url).equalsIgnoreCase("js")) {
                String assetPath = _dpsPluginJSInterceptor.getPluginJSAssetPath(url);
                if (assetPath != null) {
                    try {
                        String mimeType = _sharedResourceUtils.getMimeType(assetPath);
                        InputStream is = view.getContext().getAssets().open(assetPath);
                        response = new WebResourceResponse(mimeType, "UTF-8", is);

                        return response;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the request continues to the
                        // content-context handling below instead of failing.
                        DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", assetPath);
                    }

                }
            }
        }

        if (_contentContext == null)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
        }
        else
        {
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uri = Uri.parse(url);
            // Do the navto here
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            }

            // Do the goto here
            if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            }

            Uri newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), uri);
            // The reference comparison treats any different Uri object returned by the conversion
            // as a mapped local file path; the same object means no mapping, leaving response null
            // so the WebView loads the URL itself.
            if (newUri != uri) {
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());

                try {
                    File file = new File(newUri.getPath());
                    // The stream is not closed here because the WebView reads it through the
                    // response.
                    InputStream is = new BufferedInputStream(new FileInputStream(file));

                    if (is != null) {
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                } catch (FileNotFoundException e) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }

            // Prevent the WebView from caching the intercepted resource.
            if (response != null && Build.VERSION.SDK_INT >= 21) {
                try {
                    HashMap<String, String> headersMap = new HashMap<>();
                    headersMap.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
                    response.setResponseHeaders(headersMap);
                } catch (IllegalStateException e) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, e, "Unable to set response header to prevent resource caching.");
                }
            }
        }

        return response;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s" ,errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // about:blank loads are skipped here and in onPageFinished, so no scripts are injected
        // into blank pages.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

            if (_isMigrated) {
                // This is only reached when migrated, so the early bridge script is always read
                // from webview_migrated.
                String earlyJs = readFile(view, (_isMigrated ? "webview_migrated" : "webview_jupiter") + File.separator + "adobe_event_bridge_early.js");
                injectJavascript(view, earlyJs);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
        if (!url.equals("about:blank")) {
            // Injection order is event bridge, then DOM walker, then the shared new-windows
            // script, and the view is told the page finished only after all three are queued for
            // evaluation.
            String folder = _isMigrated ? "webview_migrated" : "webview_jupiter";

            String eventBridgeJs = readFile(view, folder + File.separator + "adobe_event_bridge.js");
            injectJavascript(view, eventBridgeJs);

            String walkDomJs = readFile(view, folder + File.separator + "adobedps_walk_dom_elements.js");
            injectJavascript(view, walkDomJs);

            String newWindowsJs = readFile(view, "webview_shared/adobedps_new_windows.js");
            injectJavascript(view, newWindowsJs);

            ((DpsSystemWebView)view).onPageFinished();
        }
    }

    /**
     * Calls window.onAppear in the page only if the page defines it, so pages without the handler
     * see nothing.
     */
    public void dispatchOnAppear(WebView view) {
        injectJavascript(view,
                "(function() {\n" +
                        "    if (window.onAppear) { window.onAppear(); }\n" +
                        "})();");
    }

    public void dispatchOnDisappear(WebView view) {
        injectJavascript(view,
                "(function() {\n" +
                        "    if (window.onDisappear) { window.onDisappear(); }\n" +
                        "})();");
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "[%s] DpsSystemWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", hashCode(), oldScale, newScale, _initialScaleFactor);

        // The first scale reported is kept as the initial scale; for example, onScaleChanged(1.0,
        // 2.0) then (2.0, 3.0) leaves the initial factor at 2.0 and the current factor at 3.0.
        if (Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }

        _scaleFactor = newScale;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        // Before any scale change has been reported, this falls back to the device density, the
        // same value the constructor gave _scaleFactor.
        return Float.isNaN(_initialScaleFactor) ? _deviceUtils.getDeviceDensity() : _initialScaleFactor;
    }

	/////////////////////////////////////////////////////////////////////////////////////
	// Private methods
	/////////////////////////////////////////////////////////////////////////////////////

    private void injectJavascript(WebView view, String js) {
        // The script runs asynchronously and its result is discarded, since no callback is passed.
        view.evaluateJavascript(js, null);
    }

    private String readFile(WebView view, String assetPath) {
        String fileAsString;
        // The Closer closes the registered asset stream in the finally block whether reading
        // succeeds or fails; an error while closing is ignored.
        final Closer closer = Closer.create();
        try {
            InputStream in = closer.register(view.getContext().getAssets().open(assetPath));
            fileAsString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", assetPath);
            // Returns null when the asset cannot be opened or read, after logging the path.
            return null;
        } finally {
            try {
                closer.close();
            } catch (IOException e) {
            }
        }

        return fileAsString;
    }
}
