package com.briviza.services.portfolio.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This class will be used as a webViewClient for InappBrowsers
 */
public class InAppBrowserClient extends WebViewClient {
    private final ContentElement _contentElement;
    /**
     * Only consulted when the content element is a DynamicContent.
     */
    private final Map<String, SharedResource> _sharedResources;
    // Used as a control flag to protect against multiple calls with
    // webView.evaluateJavascript(...)
    private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    /**
     * Constructor
     *
     * @param contentElement Used as "base" unit content for shared resources managements.
     * @param sharedResources Shared resources used to convert requested URIs.
     */
    public InAppBrowserClient(final ContentElement contentElement, Map<String, SharedResource> sharedResources) {
        MainApplication.getApplication().getApplicationGraph().inject(this); // Dependency Injection 

        _contentElement = contentElement;
        _sharedResources = sharedResources;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null content element fails instanceof, so the URI is checked unconverted. The
        // converted URI only decides blocking, and the WebView still loads the original url.
        Uri newUri = Uri.parse(url);

        if (_contentElement instanceof DynamicContent) {
            newUri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) _contentElement, _sharedResources, Uri.parse(url));
        }

        // Returning true stops the WebView from loading the URL, while false lets it load in
        // place.
        if (!UriUtils.isResolvableUri(newUri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            return true;
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        return false;
    }

    /**
     * Intercepts requests to {@link com.briviza.services.portfolio.model.SharedResource}s used in HTML content and
     * serves the converted file directly.
     *
     * @param webView
     *            The WebView handling the request.
     * @param url
     *            The URL being intercepted.
     * @return A response reading the shared resource file, or null to let the WebView load the URL itself.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        if (_contentElement instanceof DynamicContent) {
            Uri uri = Uri.parse(url);
            Uri newUri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) _contentElement, _sharedResources, uri);
            String mimeType;
            WebResourceResponse wrr = null;
            // This is a reference comparison, so only a different Uri object returned by the
            // converter is served from disk.
            if (newUri != uri) {
                mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                InputStream is = null;
                try {
                    // The converted path is read as a local file. A missing file is logged and
                    // null is returned, so the WebView loads the URL itself.
                    File f = new File(newUri.getPath());
                    is = new FileInputStream(f);
                    if (is != null) {
                        // The charset is always UTF-8, whatever the MIME type.
                        wrr = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                } catch (FileNotFoundException e) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }
            return wrr;
        }
        return null;
    }

    /**
     * Calls JS's window.onAppear, if defined, using {@code evaluateJavascript}.
     */
    @Override
    public void onPageFinished(WebView webview, String url) {
        // Call onAppear, once, when the page loads.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            // The null callback ignores the script's result, and pages without window.onAppear are
            // left alone.
            webview.evaluateJavascript("(function() {\n" +
                    "    if (window.onAppear) { window.onAppear(); }\n" +
                    "})();", null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Re-arms the one-shot flag so every new navigation gets one onAppear, even if
        // onPageFinished fires several times per load.
        _canDispatchOnAppear.set(true);
    }

}
