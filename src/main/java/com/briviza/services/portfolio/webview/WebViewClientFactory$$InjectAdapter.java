package com.briviza.services.portfolio.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Provider binding adapter for the webview client factory.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
    
    /**
     * Default constructor.
     */
    public WebViewClientFactory$$InjectAdapter() {
        // Unlike the members-only adapter, this gives a provide key and passes true for the
        // singleton flag, matching the class's @Singleton.
        super("com.briviza.services.portfolio.webview.WebViewClientFactory", "members/com.briviza.services.portfolio.webview.WebViewClientFactory", true, WebViewClientFactory.class);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public WebViewClientFactory get() {
        // Constructs through the no-argument constructor; the class has no injected fields to
        // fill.
        WebViewClientFactory result = new WebViewClientFactory();
        return result;
    }
}
