package com.briviza.services.portfolio.webview;

/**
 * Called by DpsWebViewJavascriptInterface on the JavaScript bridge thread, so implementations must
 * hand UI work to the main thread themselves.
 */
public interface JavascriptEventHandler
{

    /**
     * Handles events from JS.
     *
     * @param eventType
     * @param scrollX
     * @param scrollY
     * @param deltaX
     * @param deltaY
     * @param consumed
     */
    void onJSEvent(String eventType, int scrollX, int scrollY, int deltaX, int deltaY, boolean consumed);

    /**
     * Determines whether the item can scroll in the drag direction reported. This property allows libraries like
     * Central Scroll to know whether the event is actually scrolling the WebView.
     *
     * @param scrollX
     * @param scrollY
     * @param deltaX
     * @param deltaY
     * @return true if the item can scroll in the reported direction
     */
    boolean canScroll(int scrollX, int scrollY, int deltaX, int deltaY);
}
