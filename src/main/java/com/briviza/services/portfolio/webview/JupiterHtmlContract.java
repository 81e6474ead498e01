/*
 * Connects a web view's JavaScript to the native viewer through a NavigationHandler. The
 * constructor injects ThreadUtils, exposes the handler to page scripts, then installs a listener
 * that turns script calls into HUD toggles, gesture cancels and navigation-change events sent back
 * to the page. Enabled state is read from the handler's flag.
 */
package com.briviza.services.portfolio.webview;

import android.app.Activity;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class JupiterHtmlContract implements IHtmlContract {

  @Inject
  protected ThreadUtils _threadUtils;

  protected final CollectionContext _context;

  protected final NavigationHandler _navigationHandler = new NavigationHandler();
  
  private final DpsSystemWebView _webView;

  public JupiterHtmlContract(final DpsSystemWebView dpsAbstractWebView, final CollectionContext context)
  {
    _webView = dpsAbstractWebView;
    _context = context;

    // Must run before the listener is set, since the callbacks rely on the injected _threadUtils.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    // Set javascript-hooks so JavaScript can communicate with us.
    _webView.addJavascriptInterface(_navigationHandler, "adobeDPSHTMLNative");

    // Set-up callback from NavigationHandler
    _navigationHandler.setOnNavigationListener(new NavigationHandler.OnNavigationListener() {

      /**
       * Handles a request from the JavaScript code to toggle navigation UI.
       */
      @Override
      public void onToggleNavigationUI() {
        // JavascriptInterface calls arrive off the UI thread, so activity work is posted to it.
        _threadUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            final Activity activity = _context.getActivity();
            // A null activity or any other activity type fails this check and the request is
            // ignored.
            if(activity instanceof CollectionActivity){
              ((CollectionActivity)activity).toggleHud();
            }
          }
        });
      }

      /**
       * Handles a request from the JavaScript code to relinquish the current gesture.
       */
      @Override
      public void onRelinquishCurrentGesture() {
        // Called directly on the calling thread, with no UI-thread post.
        _webView.cancelCurrentGestureForWebView();
      }

      @Override
      public void onViewerNavigationChange(final boolean isEnabled) {
        _threadUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // For false this runs "adobeDPS.Gesture.navigationChangedSignal.dispatch(false);"; the
            // null callback discards any result.
            _webView.evaluateJavascript(NavigationHandler.createNavigationChangedJavaScript(isEnabled), null);
          }
        });
      }

    });
  }

  @Override
  public boolean isViewerNavigationEnabled() {
    // Starts true and follows the last value a script passed to setViewerNavigationEnabled.
    return _navigationHandler.isViewerNavigationEnabled();
  }
}
