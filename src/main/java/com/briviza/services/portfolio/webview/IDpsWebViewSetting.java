package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.model.ContentElement;

public interface IDpsWebViewSetting {

    String getWebViewId();

    /**
     * webViewType
     * used to set specific things for internal web view in the DPS viewer
     */
    enum WebViewType {
        /**
         * ARTICLE is the only type for which JavascriptEventToViewerGesture.canScroll accepts any
         * mostly vertical drag.
         */
        ARTICLE, // the webview is used in Viewer to display article content (html)
        OVERLAY,
        CARD,
        DIALOG
    }

    WebViewType getWebViewType();

    /**
     * Boolean to switch migrated or not.
     *
     * @return true if migrated (or to migrate)
     */
    boolean isMigrated();

    boolean userInteractionEnabled();

    /**
     * Source of the navigation controller used when opening URIs.
     */
    CollectionContext getCollectionContext();

    // for shared resources management
    DynamicContentContext getContentContext();

    ContentElement getContentElement();

    boolean useTransparentBackground();

    boolean scaleContentToFit();
}
