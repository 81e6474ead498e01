/*
 * Binding for WebViewUtils: get() builds one with its no-argument constructor, and the true flag
 * passed to super marks the binding as singleton-scoped.
 */
package com.briviza.services.portfolio.web;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

  public WebViewUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.web.WebViewUtils", "members/com.briviza.services.portfolio.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get() {
    WebViewUtils result = new WebViewUtils();
    return result;
  }

}
