/*
 * Lets a type hand out this package's gesture listener.
 */
package com.briviza.services.portfolio.collectionview.gesture;

public interface HasOnGestureListener {
	public OnGestureListener getOnGestureListener();
}
