/*
 * Bridges JavaScript calls from a WebView into the viewer. openInNewWindow routes a URI by its
 * scheme either to the collection's navigation controller or to the external intent handler.
 * jsEvent and api15CanScroll pass touch data unchanged to the JavascriptEventHandler given at
 * construction. The navto and goto cases are posted to the UI thread through the injected
 * ThreadUtils, while the file/HTTP case and the external handler run on the thread the WebView
 * calls the bridge on.
 */
package com.briviza.services.portfolio.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.parser.OverlayType;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.NavigationController;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.ExternalIntentHandler;
import com.briviza.services.portfolio.utils.UriUtils;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * Exposes the Java interface as JavaScript functions:
 *
 * <PRE>
 *    openInNewWindow = Used to open a DPS URI in a new DPS pane/window.
 * </PRE>
 *
 *
 */
public class DpsWebViewJavascriptInterface
{
    /**
     * Its navigation controller is looked up again on every openInNewWindow call, not cached.
     */
    private final CollectionContext _collectionContext;
    /**
     * Passed to handleUri when the URI is a file or HTTP URI.
     */
    private final DynamicContentContext _contentContext;

    /**
     * Receiver for every jsEvent and api15CanScroll call; the constructor rejects null, so those
     * calls dereference it without a check.
     */
    private JavascriptEventHandler _handler;
    /**
     * Forwarded with OverlayType.WEBVIEW when a URI has no in-app route; the constructor does not
     * check it, so it may be null.
     */
    private String _webOverlayId;
    
    /**
     * Null until the application graph injects it in the constructor; the same holds for
     * _threadUtils.
     */
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    ThreadUtils _threadUtils;

    public DpsWebViewJavascriptInterface(final CollectionContext collectionContext,
                                         final DynamicContentContext contentContext,
            final JavascriptEventHandler handler, final String webOverlayId)
    {
        // Fills the @Inject fields, which the bridge methods rely on once construction completes.
        MainApplication.getApplication().getApplicationGraph().inject(this); // Dependency Injection 
        
        // Only the handler is validated; both contexts and the overlay id are stored as given.
        if (handler == null)
        {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    /**
     * Handles navto:// and goto:// URIs on the UI thread, file and HTTP URIs through the navigation controller, and
     * hands any other URI to the external intent handler.
     *
     * @param href
     *            URI that is being requested for load by JS's window.open.
     */
    @JavascriptInterface
    public void openInNewWindow(final String href)
    {
        // Null or empty hrefs are ignored without logging anything.
        if (!Strings.isNullOrEmpty(href))
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);

            final Uri uri = Uri.parse(href);

            // Read once before branching, so the UI-thread runnables capture this same controller
            // instance.
            final NavigationController navController = _collectionContext.getNavigationController();

            // Scheme checks ignore case, so a NAVTO scheme routes here as well.
            if ("navto".equalsIgnoreCase(uri.getScheme()))
            {
                // Posted because bridge methods are invoked off the UI thread, while navigation
                // must run on it.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navController.handleNavToUri(uri);
                    }
                });
            }
            else if ("goto".equalsIgnoreCase(uri.getScheme()))
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navController.handleGoToUri(uri);
                    }
                });
            }
            else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri))
            {
                // Called directly on the bridge thread, unlike the navto and goto branches above.
                navController.handleUri(_contentContext, uri, true);
            }
            else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW))
            {
                // Reached only when handleUriWithAnalytics returns false, which is logged as no
                // activity able to take the URI.
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
            }
        }
    }

    /**
     * Logs and forwards the values from script unchanged; eventType is not checked here, so any
     * filtering is left to the handler.
     */
    @JavascriptInterface
    public void jsEvent(final String eventType, int scrollX, int scrollY, int dX, int dY, boolean consumed)
    {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Received %s event with scrollX,Y: %d,%d deltaX,Y: %d,%d consumed: %s",
                 eventType, scrollX, scrollY, dX, dY, consumed);
        _handler.onJSEvent(eventType, scrollX, scrollY, dX, dY, consumed);
    }

    /**
     * Lets script ask whether the native side will scroll for a drag; the handler's canScroll
     * result is returned as is.
     */
    @JavascriptInterface
    public boolean api15CanScroll(int scrollX, int scrollY, int dX, int dY)
    {
        return _handler.canScroll(scrollX, scrollY, dX, dY);
    }
}
