/*
 * Runs SwipeRefreshLayout from gesture callbacks instead of real touch dispatch, since its own
 * intercept and touch handlers return false. The gesture listener synthesizes down, move and up
 * MotionEvents and feeds them to the superclass intercept handler. Once that handler claims the
 * gesture, it feeds them to the superclass touch handler instead. Move positions are built by
 * subtracting each scroll delta from the last synthesized position. An OnDpsRefreshListener, if
 * set, is told when the refresh UI is shown and hidden.
 */
package com.briviza.services.portfolio.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;

public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener
{
	/**
	 * Only receives these extra calls when passed to setOnRefreshListener.
	 */
	public interface OnDpsRefreshListener extends OnRefreshListener
	{
		void refreshUiShown ();

		void refreshUiHidden ();
	}

	private DpsSwipeRefreshView.OnDpsRefreshListener _listener;

	/**
	 * When false, canScroll returns null, so this view takes no scroll.
	 */
	private boolean _scrollEnabled = true;

	private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener ()
	{
		private boolean inScrollVerticalState = false;
		private boolean inScrollHorizontalState = false;
		private long _downTime = 0;
		private Vector2D _latestPosition = new Vector2D(0,0);
		private boolean _isIntercepted = false;
		private Vector2D _suggestedDelta = null;
		// True when no synthesized gesture is open with the superclass; it prevents a second UP
		// and triggers a fresh DOWN before the next move.
		private boolean _upSent = true;

		@Override
		public boolean onDown (final MotionEvent e)
		{
			// Reset the scrollStateDetection when a new series started
			inScrollVerticalState = false;
			inScrollHorizontalState = false;

			_upSent = false;
			_downTime = e.getDownTime ();
			// The synthesized event reuses the original down time, and its position becomes the
			// starting _latestPosition.
			processMotionEvent (MotionEvent.obtain (_downTime, SystemClock.uptimeMillis (),
				MotionEvent.ACTION_DOWN, e.getX (), e.getY (), 0));

			// We want the gesture recognizer to always send further events to us
			return (true);
		}

		@Override
		public boolean onSingleTapUp (final MotionEvent e)
		{
			// We want the gesture recognizer to always send further events to us
			return (true);
		}

		@Override
		public boolean onFling (final MotionEvent e1,
				final MotionEvent e2,
				final float velocityX,
				final float velocityY)
		{
			return (false);
		}

		@Override
		public boolean onUp (final MotionEvent ev)
		{
			// Sends UP only if doScroll has not already ended the synthesized gesture.
			if (!_upSent)
			{
				_upSent = true;
				processMotionEvent (MotionEvent.obtain (_downTime, SystemClock.uptimeMillis (),
					MotionEvent.ACTION_UP, ev.getX (), ev.getY (), 0));
			}

			// refreshUiHidden is called only when no refresh started during the gesture.
			if (!DpsSwipeRefreshView.this.isRefreshing () && _listener != null)
			{
				_listener.refreshUiHidden ();
			}
			// Resets the shared state so the next gesture starts from position (0, 0) and without
			// interception.
			_downTime = 0;
			_latestPosition.set (0, 0);
			_isIntercepted = false;
			// We want the gesture recognizer to always send further events to us
			return (true);
		}

		@Override
		public ScrollDescriptor canScroll (final Vector2D scrollDelta)
		{
			ScrollDescriptor sd = null;

			if (_scrollEnabled)
			{
				if (!inScrollHorizontalState && !inScrollVerticalState)
				{
					// Direction is locked on the first delta of a gesture; (3, -10) locks
					// vertical, and a horizontal lock returns null for the rest of it.
					if (Math.abs (scrollDelta.x) > Math.abs (scrollDelta.y))
					{
						inScrollHorizontalState = true;
					}
					else
					{
						inScrollVerticalState = true;
					}
				}

				if (!inScrollHorizontalState)
				{
					sd = new ScrollDescriptor ();
					sd.delta.x = scrollDelta.x;
					sd.delta.y = scrollDelta.y;
					sd.consumed.x = scrollDelta.x;
					sd.consumed.y = scrollDelta.y;
					// Copied so doScroll can tell whether the delta it receives was changed.
					_suggestedDelta = new Vector2D(sd.delta);
				}
			}

			return (sd);
		}

		@Override
		public Vector2D allowScroll (final Vector2D scrollDelta)
		{
			return (scrollDelta);
		}

		@Override
		public Vector2D doScroll (final Vector2D delta, final Vector2D scroll, final ScrollDescriptor descriptor)
		{
			boolean isBeingIntercepted = false;
			// A delta that differs from the one proposed in canScroll ends the synthesized
			// gesture; canScroll must have run first, or _suggestedDelta is null.
			if (!_suggestedDelta.equals (delta))
			{
				isBeingIntercepted = true;
			}

			final long time = SystemClock.uptimeMillis ();
			// From (0, 0), a delta of (0, -30) gives a move to y = 30, and that becomes the new
			// latest position.
			final float x = _latestPosition.x - delta.x;
			final float y = _latestPosition.y - delta.y;

			if (isBeingIntercepted)
			{
				processMotionEvent (MotionEvent.obtain (_downTime, time,
					MotionEvent.ACTION_UP, x, y, 0));
				if (_listener != null)
				{
					_listener.refreshUiHidden ();
				}
				_upSent = true;
				_isIntercepted = false;
			}
			else
			{
				if (_upSent)
				{
					_upSent = false;
					// After an earlier UP, a new DOWN at the last position restarts the gesture
					// before the MOVE.
					processMotionEvent (MotionEvent.obtain (_downTime, time,
						MotionEvent.ACTION_DOWN, _latestPosition.x, _latestPosition.y, 0));
				}
				processMotionEvent (MotionEvent.obtain (_downTime, time,
						MotionEvent.ACTION_MOVE, x, y, 0));
			}

			// The scroll value is returned unchanged.
			return (scroll);
		}

		private void processMotionEvent (final MotionEvent e)
		{
			_latestPosition.set (
					Math.round(e.getX ()),
					Math.round(e.getY ()));

			// Once set, later events skip the intercept check until onUp or doScroll clears the
			// flag.
			if (_isIntercepted)
			{
				// if event is already intercepted, feed onTouch to process directly
				DpsSwipeRefreshView.super.onTouchEvent (e);
			}
			else if (DpsSwipeRefreshView.super.onInterceptTouchEvent (e))
			{
				_isIntercepted = true;
				if (_listener != null)
				{
					_listener.refreshUiShown ();
				}
			}
		}
	};

	public DpsSwipeRefreshView(Context context, AttributeSet attrs)
	{
		super (context, attrs);

		setClickable (true);
	}

	/**
	 * Always false, so the pull to refresh can start whatever the content's own scroll position.
	 */
	@Override
	public boolean canChildScrollUp ()
	{
		return (false);
	}

	@Override
	public boolean onInterceptTouchEvent (final MotionEvent ev)
	{
		// Real touch dispatch is ignored; only the gesture listener drives this view.
		return (false);
	}

	@Override
	public boolean onTouchEvent (final MotionEvent event)
	{
		return (false);
	}

	@Override
	public OnGestureListener getOnGestureListener ()
	{
		return _gestureListener;
	}

	@Override
	public void setOnRefreshListener (SwipeRefreshLayout.OnRefreshListener listener)
	{
		super.setOnRefreshListener (listener);
		if (listener instanceof DpsSwipeRefreshView.OnDpsRefreshListener)
		{
			// Other listener types are still set on the superclass but get no shown or hidden
			// calls.
			_listener = (DpsSwipeRefreshView.OnDpsRefreshListener) listener;
		}
	}

	public void setScrollEnabled (final boolean value)
	{
		_scrollEnabled = value;
	}
}
