/*
 * Dagger 1 binding that provides DpsPluginJSInterceptor; the class has no dependencies, so get
 * only calls the no-argument constructor and no attach step is needed.
 */
package com.briviza.services.portfolio.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {

    public DpsPluginJSInterceptor$$InjectAdapter() {
        super("com.briviza.services.portfolio.webview.DpsPluginJSInterceptor", "members/com.briviza.services.portfolio.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
    }

    @Override
    public DpsPluginJSInterceptor get() {
        DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
        return result;
    }

}
