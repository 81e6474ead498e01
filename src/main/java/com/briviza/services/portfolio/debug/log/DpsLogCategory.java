/*
 * Logging categories. Each constant pairs a tag with an enabled flag. DpsLog skips output entirely
 * when isEnabled is false and passes getTag as the Android log tag.
 */
package com.briviza.services.portfolio.debug.log;

/**
 * This represents categories for logging purpose.  Each category has:
 * <li>A default "enabled" state accessible via {@link #isEnabled()}
 * and </li>
 * <li>a tag (max of 23 characters in length) accessible via {@link #getTag()}</li>
 * 
 */
public enum DpsLogCategory
{
    ACQUISITION_TRACKING("ACQUISITION_TRACKING", true),
    ACTIVITY("ACTIVITY"),
    /**
     * Six constants pass false and start disabled: ANALYTICS, BITMAP_POOLING,
     * IMAGE_SIZE_OPTIMIZATION, GESTURE, PERFORMANCE and RENDERER. The ones passing true match the
     * default.
     */
    ANALYTICS("ANALYTICS", false),
    ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"),
    ARTICLE_UPDATE("ARTICLE_UPDATE"),
    ARTICLE_VIEW("ARTICLE_VIEW"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH_VIEW"),
    BACKDOOR ("BACKDOOR"),
    BITMAP_POOLING("BITMAP_POOLING", false),
    BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),
    BROWSE_VIEW("BROWSE_VIEW"),
    CARD_VIEW("CARD_VIEW"),
    CHUNKS("CHUNKS"),
    CHROME_CUSTOMIZATION("CHROME_CUSTOMIZATION", true),
    CONFIG("CONFIG"),
    CONTENT_DOWNLOAD("CONTENT_DOWNLOAD"),
    CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),
    CONTENT_PROCESSING("CONTENT_PROCESSING"),
    CONTENT_UPDATE("CONTENT_UPDATE"),
    DATABASE("DATABASE"),
    DELIVERY("DELIVERY"),
    DOWNLOAD("DOWNLOAD"),
    IMAGE_SIZE_OPTIMIZATION("IMAGE_SIZE_OPTIMIZATION", false),
    DRAWER("DRAWER"),
    ENTITLEMENT("ENTITLEMENT"),
    ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),
    FILE_PURGE("FILE_PURGE"),
    FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"),
    FRAGMENT("FRAGMENT"),
    GESTURE("GESTURE", false),
    HTML("HTML"),
    HUD("HUD"),
    HYPERLINKS("HYPERLINKS"),
    JS_BRIDGE("JS_BRIDGE"),
    LOGGING("LOGGING"),
    MEMORY("MEMORY"),
    METERING("METERING"),
    MODEL("MODEL"),
    MSO("MSO"),
    NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
    NETWORK("NETWORK"),
    OFFERS("OFFERS"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PARSING("PARSING"),
    PDF("PDF"),
    PDF_FIT_WIDTH("PDF_FIT_WIDTH"),
    PDF_HYPER_LINK("PDF_HYPER_LINK"),
    PERFORMANCE("PERFORMANCE", false),
    PINNING("PINNING"),
    PLUGIN("PLUGIN"),
    PLUGIN_APPLICATION("PLUGIN_APPLICATION"),
    PLUGIN_CONTEXT("PLUGIN_CONTEXT"),
    PLUGIN_DEVICE("PLUGIN_DEVICE"),
    PLUGIN_ENTITLEMENT("PLUGIN_ENTITLEMENT"),
    PLUGIN_USER("PLUGIN_USER"),
    PREFETCH("PREFETCH"),
    PREFLIGHT("PREFLIGHT"),
    PROOFING("PROOFING"),
    PURCHASING("PURCHASING"),
    PUSH("PUSH"),
    RENDERER("RENDERER", false),
    SCROLL_VIEW("SCROLL_VIEW"),
    SETTINGS("SETTINGS"),
    SHARED_RESOURCE("SHARED_RESOURCE"),
    TEMPORARY("TEMPORARY"),
    TEST("TEST"),
    UPGRADE("UPGRADE"),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    VIEW_CONTROLLER("VIEW_CONTROLLER"),
    WEBVIEW("WEBVIEW");

    private final String _tag;
    /**
     * Defaults to true; only the two-argument constructor changes it. The field initializer runs
     * before that constructor's body, so the passed value wins.
     */
    private boolean _isEnabled = true;

    private DpsLogCategory(final String tag)
    {
        // A null tag becomes "INVALIDTAG", and longer tags keep their first 23 characters. For
        // example, IMAGE_SIZE_OPTIMIZATION and EXTERNAL_INTENT_HANDLER are exactly 23 characters
        // long and stay whole.
        _tag = tag == null ? "INVALIDTAG" : (tag.length() > 23 ? tag.substring(0, 23) : tag);
    }
    
    private DpsLogCategory(final String tag, final boolean isEnabled)
    {
        // Delegating first applies the same null and length handling to tags that set an explicit
        // flag.
        this(tag);
        _isEnabled = isEnabled;
    }

    public boolean isEnabled()
    {
        return _isEnabled;
    }

    public String getTag()
    {
        return _tag;
    }
}
