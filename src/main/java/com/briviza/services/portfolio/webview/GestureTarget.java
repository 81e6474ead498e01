package com.briviza.services.portfolio.webview;

/**
 * Used to hold the target of a touch gesture used while scrolling to figure out whether to send the scroll events to
 * either Central Scroll or WebView.
 */
public enum GestureTarget
{
    /**
     * The gesture is targeted at a web view.
     */
    WEBVIEW,

    /**
     * The gesture is being consumed by Central Scroll.
     */
    CENTRAL,

    /**
     * The target of the gesture is unknown.
     */
    UNKNOWN;
}
