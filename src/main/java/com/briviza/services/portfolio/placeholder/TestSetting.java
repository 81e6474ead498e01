/*
 * Lists the settings TestService can toggle, each pairing a constant with the preference key that
 * stores its boolean.
 */
package com.briviza.services.portfolio.placeholder;

/*
 * Which debug/test settings are available in the test service 
 */
/* package */ enum TestSetting {
    FILL_SCREEN                 ("EnableArticleFillScreen"),
    SKIP_COLLECTION_BROWSE_PAGE ("SkipCollectionBrowsePage"),
    ENABLE_PEEKABOO_VIEW        ("EnablePeekabooView"),
    ENABLE_EXPLICIT_DOWNLOAD    ("EnableExplicitDownload"),
    DISABLE_CARD_PREFETCH       ("DisableCardPrefetch"),
    ENABLE_EXTENSIBILITY        ("EnableExtensibility"),
    ENABLE_PDF_RENDER_TIMER     ("EnablePdfRenderTimer"),
    ENABLE_PDF_HYPERLINK_OUTLINER ("EnablePdfHyperlinkOutliner"),
    AUTO_APPLY_UPDATE           ("AutoApplyUpdate"),
    ENABLE_ANALYTICS_LOGGING    ("EnableAnalyticsLogging"),
    SIMULATE_LOW_MEMORY_CONDITION("SimulateLowMemoryCondition"),
    SHOW_BROWSE_ENTITY_VERSION  ("ShowBrowseEntityVersion"),
    DISABLE_EDGE_AUTH_TOKENS    ("DisableEdgeAuthTokens");
    
    /**
     * Preference key that TestService reads and writes; it differs from toString(), which gives
     * the constant name matched against the Intent action.
     */
    public final String name;
    
    private TestSetting(String name) {
        this.name = name;
    }
}
