/*
 * Callbacks a web view reports to its owner: touch rejection, scroll changes, page load
 * completion.
 */
package com.briviza.services.portfolio.webview;

import android.view.MotionEvent;

public interface IDpsWebViewCallback {
	boolean rejectOnTouchEvent(MotionEvent event);

	void onScrollChanged(int l, int t, int oldl, int oldt);

	void onPageFinished();
}
