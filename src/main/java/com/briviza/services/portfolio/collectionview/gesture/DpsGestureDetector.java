/*
 * Extends the platform GestureDetector so each touch event also reaches a DpsScaleGestureDetector.
 * While a two-finger scale is in progress, the event is kept from the base detector and _isScaling
 * is set; otherwise normal gesture detection runs. ACTION_DOWN marks a pointer as handled and
 * cancels any pending scaling reset. ACTION_UP calls the listener's onUp and posts that reset 100
 * ms later on the main looper. A weak set of views in motion is kept alongside and emptied by
 * reset().
 */
package com.briviza.services.portfolio.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsGestureDetector extends GestureDetector {

	private boolean _dpsHandlingPointer = false;
	private boolean _isScaling = false;
	
	private DpsGestureListener _gestureListener;
	private DpsScaleGestureDetector _scaleGestureDetector;

	// Views currently in motion, held weakly
	private final Set<View> _viewsInMotion = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

	// Shared so that a pending reset posted on ACTION_UP can be removed on the next ACTION_DOWN
	private final Handler _uiHandler = new Handler(Looper.getMainLooper());
	
	@Inject
	public DpsGestureDetector(final Context context, final DpsGestureListener listener) {
		super(context, listener);
		// super() has to come first, so the detector is already built when a null listener is
		// rejected here.
		if (listener == null) {
			throw new IllegalArgumentException("Listener must not be null.");
		}
		
		// With long press off, holding a finger down never produces an onLongPress callback.
		setIsLongpressEnabled(false);
		
		_gestureListener = listener;
		_scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result = false;
		_scaleGestureDetector.onTouchEvent(event);
		if (_scaleGestureDetector.isInProgress()) {
			// Only exactly two pointers count as scaling here. With one or three pointers, the
			// base detector still gets the event during a scale.
			if (event.getPointerCount() == 2) {
				_isScaling = true;
				result = true;
			} else {	
				result |= super.onTouchEvent(event);
			}
		} else {
			result |= super.onTouchEvent(event);
		}
		
		final int action = event.getActionMasked();
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			_dpsHandlingPointer = true;
			_isScaling = false;
			// Removing the reset posted by the previous ACTION_UP stops it from clearing
			// _isScaling partway through this new gesture.
			_uiHandler.removeCallbacks(_resetIsScaling);
			break;
		case MotionEvent.ACTION_UP:
			result |= _gestureListener.onUp(event);
			_dpsHandlingPointer = false;
			// Clear the scaling flag only after a short delay, so a gesture that has
			// just ended is still reported as scaling for a moment.
			_uiHandler.postDelayed(_resetIsScaling, 100 /* ms */);
			break;
		// Cancel clears the pointer flag but neither calls onUp nor schedules the reset, so
		// _isScaling keeps its value until the next ACTION_DOWN.
		case MotionEvent.ACTION_CANCEL:
			_dpsHandlingPointer = false;
			break;
		}

		return result;
	}

	// pointer handling
	public boolean isDpsHandlingPointer() {
		return _dpsHandlingPointer;
	}
	
	public void setDpsHandlingPointer(boolean newValue) {
		_dpsHandlingPointer = newValue;
	}
	
	public boolean isScaling() {
		return _isScaling;
	}
	
	// View management
	public void addViewInMotion(final View view) {
		synchronized(_viewsInMotion) {
			_viewsInMotion.add(view);
		}
	}
	
	public void removeViewInMotion(final View view) {
		synchronized(_viewsInMotion) {
			_viewsInMotion.remove(view);
		}
	}
	
	public void reset() {
		_viewsInMotion.clear();
		_gestureListener.reset();
	}
	
	private Runnable _resetIsScaling = new Runnable() {
		@Override
		public void run() {
			_isScaling = false;
		}
	};
}
