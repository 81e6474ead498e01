package com.briviza.services.portfolio.webview;

import android.webkit.JavascriptInterface;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

/**
 * Methods marked JavascriptInterface are the ones the page can call; each returns true whether or
 * not a listener is set.
 */
public class NavigationHandler {

  /**
   * Starts enabled until the page calls setViewerNavigationEnabled(false).
   */
  private boolean _isViewerNavigationEnabled = true;

  private OnNavigationListener _listener;
  /**
   * API version information provided by the HTML code.
   */
  private String _apiVersion, _apiRevision;

  /**
   * Creates the JavaScript string to execute the
   * dispatch method.
   */
  public static String createNavigationChangedJavaScript(boolean isEnabled) {
    // Boolean concatenation yields a JavaScript literal, e.g. false gives
    // "adobeDPS.Gesture.navigationChangedSignal.dispatch(false);".
    return "adobeDPS.Gesture.navigationChangedSignal.dispatch(" + isEnabled + ");";
  }

  /**
   * Called from HTML-Code to toggle the hud.
   */
  @JavascriptInterface
  public boolean toggleNavigationUI() {
    DpsLog.i(DpsLogCategory.WEBVIEW, "Received toggleNavigationUI()");
    if(_listener != null) {
      _listener.onToggleNavigationUI();
    }
    return true;
  }

  /**
   * Called from HTML-Code to enable or disable the viewer navigation.
   */
  @JavascriptInterface
  public boolean setViewerNavigationEnabled(boolean enabled) {
    DpsLog.i(DpsLogCategory.WEBVIEW, "Received setViewerNavigationEnabled(" + enabled + ") from JavaScript.");
    // Stored even with no listener, so isViewerNavigationEnabled still reflects the page's last
    // request.
    _isViewerNavigationEnabled = enabled;
    if(_listener != null) {
      _listener.onViewerNavigationChange(enabled);
    }
    return true;
  }

  /**
   * Called from the HTML-Code to relinquish the current gesture.
   */
  @JavascriptInterface
  public boolean relinquishCurrentGesture() {
    DpsLog.i(DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript.");
    if(_listener != null) {
      _listener.onRelinquishCurrentGesture();
    }
    return true;
  }

  /**
   * Called from the HTML-Code to state if the viewer navigation is enabled.
   */
  @JavascriptInterface
  public boolean isViewerNavigationEnabled() {
    return _isViewerNavigationEnabled;
  }

  /**
   * Called from HTML-Code to set the API version.
   */
  @JavascriptInterface
  public boolean onSetApiVersion(String version, String revision) {
    _apiVersion = version;
    _apiRevision = revision;
    return true;
  }

  public void setOnNavigationListener(OnNavigationListener listener) {
    // Passing null detaches the listener; the JavaScript calls then only log and return true.
    _listener = listener;
  }

  public interface OnNavigationListener {
    public void onToggleNavigationUI();
    public void onRelinquishCurrentGesture();
    public void onViewerNavigationChange(boolean isEnabled);
  }

}
