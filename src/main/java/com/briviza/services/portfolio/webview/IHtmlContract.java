/*
 * Reports whether viewer navigation is enabled for HTML content.
 */
package com.briviza.services.portfolio.webview;

public interface IHtmlContract {
    boolean isViewerNavigationEnabled();
}
