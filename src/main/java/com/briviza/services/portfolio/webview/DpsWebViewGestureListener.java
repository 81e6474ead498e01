/*
 * Gesture handling for a DPS web view. It consumes touches while the view is hidden or
 * interactive, turns a single tap on a hidden view into a content load with click tracking for web
 * overlays, and passes scroll deltas through unchanged.
 */
package com.briviza.services.portfolio.webview;

import android.view.MotionEvent;
import android.view.View;

import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.articlemodel.WebviewOverlay;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.content.overlays.web.WebOverlayView;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.UriUtils;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

	private final DpsAbstractWebView _dpsWebView;

	public DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
		_dpsWebView = dpsWebView;
	}

    @Override public boolean onDown(MotionEvent e) {
        // For example, a visible view with interaction disabled returns false, leaving the touch
        // to others; a hidden view returns true whatever the interaction setting; no underlying
        // view gives false.
        boolean result = false;

        // consume the touch while the view is not visible,
        // or when user interaction is enabled

        if (_dpsWebView.getView() != null) {
            if (_dpsWebView.getVisibility() != View.VISIBLE) {
                result = true;
            } else if (_dpsWebView.isUserInteractionEnabled()) {
                result = true;
            }
        }

        return result;
    }

    @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean result = false;
        if (_dpsWebView.getView() != null && _dpsWebView.getVisibility() != View.VISIBLE) {
            // The click is tracked only when loadContent reports success, the view is a
            // WebOverlayView and the overlay URI is http or file; the tap is consumed whenever the
            // view exists and is hidden, even if loading fails.
            if (_dpsWebView.loadContent() && _dpsWebView instanceof WebOverlayView) {

                final WebviewOverlay webOverlay = ((WebOverlayView) _dpsWebView).getArticleOverlay();
                if (UriUtils.isHttpUri(webOverlay.uri) || UriUtils.isFileUri(webOverlay.uri)) {
                    ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(webOverlay.uri.toString(), AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                } }

            result = true;
        }
        return result;
    }

    @Override public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D delta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", delta.x, delta.y);
        // The delta is returned unchanged, so every scroll is allowed.
        return delta;
    }
}
