/*
 * An image button whose click tells the injected MemoryManager that lifecycle windows are
 * invalidated, then passes the click to any extra listeners. While custom gestures are enabled,
 * which is the default, raw touches are ignored, and taps arrive only through the listener from
 * getOnGestureListener, whose single tap calls performClick.
 */
package com.briviza.services.portfolio.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.content.MemoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {

    @Inject
    MemoryManager _memoryManager;

    private boolean _customGesturesEnabled = true;
    private final List<OnClickListener> _clickListeners = new ArrayList<OnClickListener>();

    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection has to happen here, before any click can reach _memoryManager.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        // This internal listener is the view's only click listener, and an outside
        // setOnClickListener call would replace it, so extra listeners go through
        // addOnClickListener.
        setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                _memoryManager.onLifecycleWindowsInvalidated();

                // Extra listeners run in the order they were added, after the memory manager has
                // been told.
                for (OnClickListener listener : _clickListeners)
                    listener.onClick(v);
            }
        });
    }

    public void addOnClickListener(OnClickListener listener) {
        _clickListeners.add(listener);
    }

    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        };

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves the touch unconsumed, so ImageView's own click handling never
        // runs.
        if (_customGesturesEnabled)
            return false;

        return super.onTouchEvent(event);
    }
}
