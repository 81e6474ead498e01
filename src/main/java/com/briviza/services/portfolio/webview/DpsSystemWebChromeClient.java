/*
 * Routes JavaScript console output from the web view into the app log and handles alert() calls.
 * Each console message is logged at a level that follows its own: ERROR, LOG and WARNING map to
 * error, info and warning, and any other level to debug. Alerts are logged and, while
 * _jsAlertsEnabled is false, answered at once with no dialog shown.
 */
package com.briviza.services.portfolio.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

/**
 * DPS proxied web chrome client to handle console messages.
 */
public class DpsSystemWebChromeClient extends SystemWebChromeClient {
    
    /**
     * Nothing in this class sets it to true, so alerts take the confirm path.
     */
    private boolean _jsAlertsEnabled = false;
    
    public DpsSystemWebChromeClient(DpsSystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Filled in with the message text, the source id and the line number, in that order.
        String formattedMessage = "%s\n    at %s:%s";
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, formattedMessage, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, formattedMessage, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, formattedMessage, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, formattedMessage, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        // Returning true marks the message as handled, so the WebView does not log it by default.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean success = true;
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        if (!_jsAlertsEnabled) {
            // Confirming the JsResult lets the page's alert() call return right away.
            result.confirm();
        } else {
            // Returning false hands the alert back to the WebView's default handling.
            success = false;
        }
        return success;
    }
}
