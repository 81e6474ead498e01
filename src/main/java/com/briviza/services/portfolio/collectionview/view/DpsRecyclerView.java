package com.briviza.services.portfolio.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;

/**
 * Base class all dps recycler view. It is common for all implementations of recycler view.
 *
 */
public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener
{
	/**
	 * While true, onTouchEvent returns false without calling super, so scrolling is driven only by
	 * the gesture listener. False restores RecyclerView's own touch handling.
	 */
	private boolean _customGesturesEnabled = true;

	private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener ()
	{
		private boolean inScrollVerticalState = false;
		private boolean inScrollHorizontalState = false;
		private int verticalHandoffDistance = 0;
		private boolean hasHandedOffScroll = false;
		private boolean handoffUp = false;

		@Override
		public boolean onDown (final MotionEvent e)
		{
			// Reset the scrollStateDetection when a new series started
			inScrollVerticalState = false;
			inScrollHorizontalState = false;
			hasHandedOffScroll = false;
			verticalHandoffDistance = 0;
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
			// GestureDetector velocity is positive when the finger moves down, while fling scrolls
			// down for positive values, hence the negation.
			return (canScrollVertically () && !inScrollHorizontalState
					? DpsRecyclerView.this.fling (0, (int) -velocityY)
					: false);
		}

		@Override
		public boolean onUp (final MotionEvent ev)
		{
			if (inScrollVerticalState)
			{
				// Subclass hook, run on up only after a vertical gesture.
				trackScroll ();
			}

			return (true);
		}

		@Override
		public ScrollDescriptor canScroll (final Vector2D scrollDelta)
		{
			if (!inScrollHorizontalState && !inScrollVerticalState)
			{
				// The axis locks on the first canScroll of a gesture, and a tie locks vertical.
				// For example, (5, 5) goes vertical.
				if (Math.abs (scrollDelta.x) > Math.abs (scrollDelta.y))
				{
					inScrollHorizontalState = true;
				}
				else
				{
					inScrollVerticalState = true;
				}
			}

			ScrollDescriptor sd = null;

			if (!hasHandedOffScroll)
			{
				sd = new ScrollDescriptor ();

				if (!hasHandedOffScroll)
				{
					if (inScrollHorizontalState)
					{
						// In a horizontal gesture only the vertical component is reported.
						sd.delta.y = scrollDelta.y;
					}
					else
					{
						// When we are scrolling vertically, check if we are reaching the edge of our recycler view
						// track current position and max scroll position
						final int currentPosition = computeVerticalScrollOffset ();
						final int maxPosition = computeVerticalScrollRange ();

						// Accept all horizontal scrolling
						sd.delta.x = scrollDelta.x;
						if (scrollDelta.y > 0)
						{
							// scrolling down, check how much can scroll before reach the end
							// if allowed scrolling down < desire scrolling down, allow as much as possible
							sd.delta.y = Math.min (scrollDelta.y, maxPosition - computeVerticalScrollExtent () - currentPosition);
						}
						else
						{
							// scrolling up, check how much can scroll before reach the top
							// if allowed scrolling up < desire scrolling up, allow as much as possible
							sd.delta.y = Math.max (scrollDelta.y, currentPosition * -1);
						}
					}

					// If we are actually scrolling vertically, and we cannot accept all of the vertical scrolling
					// indicate that we hand off the scroll to the coordinating layout or to any parent
					if (sd.delta.y != scrollDelta.y)
					{
						// Indicates that we hand off the scroll
						hasHandedOffScroll = true;

						// Indicates if we may scroll up (handoffUp == true) or down (handoffUp == false)
						handoffUp = scrollDelta.y > 0 ? false : true;
					}

					// consumed becomes the same object as delta, not a copy.
					sd.consumed = sd.delta;
				}

				// A descriptor that consumes nothing is reported as null.
				if (sd.consumed.equals (0, 0))
				{
					sd = null;
				}
			}

			return (sd);
		}

		@Override
		public Vector2D allowScroll (final Vector2D scrollDelta)
		{
			Vector2D d;

			// Wait until having handed off a scroll ...
			// and then have the gesture change direction and scroll back the other way.
			// This will offer back all of the scroll
			// that was handed off to the coordinating layout or any parent before
			// so we can resume scrolling up this recycler view
			if (hasHandedOffScroll)
			{
				// Example: handoff while scrolling up, then deltas -30 and +50. The distance
				// becomes -30, then 20, so 50 - 20 = 30 is returned and scrolling resumes.
				verticalHandoffDistance += scrollDelta.y;
				if (handoffUp && verticalHandoffDistance > 0 || !handoffUp && verticalHandoffDistance < 0)
				{
					// Indicates that the scroll is starting
					// Reset scroll handoff
					hasHandedOffScroll = false;

					// When the direction of the scrolling change
					// We must respect the threshold that has been handed off by upper CollectionView/Layout
					// absorbed the threshold and keep the remaining value (delta)
					d = new Vector2D (scrollDelta.x, scrollDelta.y - verticalHandoffDistance);
					verticalHandoffDistance = 0;
				}
				else
				{
					// Else, keep returning as is
					d = scrollDelta;
				}
			}
			else
			{
				// Else, keep returning as is
				d = scrollDelta;
			}
			return (d);
		}

		@Override
		public Vector2D doScroll (final Vector2D delta, final Vector2D scroll, final ScrollDescriptor descriptor)
		{
			if (inScrollVerticalState)
			{
				// Only vertical gestures move the list. The full delta is still returned.
				DpsRecyclerView.this.scrollBy (0, delta.y);
			}

			return (delta);
		}
	};

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Constructor.
	 *
	 * @param context
	 *            the context.
	 * @param attrs
	 *            the attr.
	 */
	public DpsRecyclerView (final Context context, final AttributeSet attrs)
	{
		super (context, attrs);

		setClickable (true);
	}

	// -----------------------------------------------------------------------------------------------------------------

	protected boolean canScrollVertically ()
	{
		// The content can scroll when its range differs from the visible extent
		return (computeVerticalScrollRange () != computeVerticalScrollExtent ());
	}

	protected void trackScroll ()
	{

	}

	public void setCustomGesturesEnabled (final boolean enabled)
	{
		_customGesturesEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent (final MotionEvent event)
	{
		return (
			_customGesturesEnabled ?
				false : super.onTouchEvent (event)
		);
	}

	@Override
	public OnGestureListener getOnGestureListener ()
	{
		return (_gestureListener);
	}
}
