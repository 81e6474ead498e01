/*
 * Lets a type hand out a platform scale-gesture listener.
 */
package com.briviza.services.portfolio.collectionview.gesture;

import android.view.ScaleGestureDetector;

public interface HasOnScaleGestureListener {
	public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
