/*
 * Stateless singleton that builds in-app browser clients from given dynamic content and shared
 * resources.
 */
package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {

  @Inject
  public WebViewClientFactory()
  {
  }

  /**
   * Each call returns a new client built from the given arguments as passed.
   */
  public InAppBrowserClient createInAppBrowserClient(final DynamicContent dynamicContent, final Map<String, SharedResource> resources)
  {
    return new InAppBrowserClient(dynamicContent, resources);
  }

}
