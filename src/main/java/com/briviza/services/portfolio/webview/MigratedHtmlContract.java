/*
 * HTML contract that installs no script bridge and always reports viewer navigation as enabled.
 */
package com.briviza.services.portfolio.webview;

public class MigratedHtmlContract implements IHtmlContract {

  private final DpsSystemWebView _webView;
  
  public MigratedHtmlContract(final DpsSystemWebView dpsAbstractWebView)
  {
    _webView = dpsAbstractWebView;
  }

  @Override
  public boolean isViewerNavigationEnabled() {
    return true;
  }
}
