/*
 * Lets a type hand out a platform double-tap listener.
 */
package com.briviza.services.portfolio.collectionview.gesture;

import android.view.GestureDetector;

public interface HasOnDoubleTapListener {
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
