/*
 * Lists the styled parts of the app, each with a string key that toString returns in place of the
 * constant name.
 */
package com.briviza.services.portfolio.chrome;

public enum ChromeViewType {
    APP_STYLE("app"),
    NAVIGATION_BAR_STYLE("navigationBar"),
    ARTICLE("article"),
    STATUS_BAR_STYLE("statusBar"),
    SEARCH("search"),
    TOAST_STYLE("toast"),
    ACCOUNT("account"),
    SIGN_IN("signin"),
    PAYWALL_STYLE("paywall"),
    APP_MENU_STYLE("appMenu"),
    LOADING_STYLE("loading"),
    UPDATE_PILL_STYLE("updateAvailableButton"),
    SETTINGS("settings");


    private final String text;

    private ChromeViewType(final String text) {
        this.text = text;
    }

    /**
     * Returns the key, so TOAST_STYLE gives "toast" in string concatenation.
     */
    @Override
    public String toString() {
        return text;
    }


}
