package com.briviza.services.portfolio.collectionview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The scale detector fed by {@link DpsGestureDetector}. Pinches go to the {@link DpsGestureListener}, which hands
 * them to the views under the fingers.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

	public DpsScaleGestureDetector(final Context context, final DpsGestureListener listener) {
		super(context, listener);

		// A double tap is delivered to the double-tap listeners of the views; it must not also start a
		// one-finger scale.
		setQuickScaleEnabled(false);
	}
}
