/*
 * Forwards gesture callbacks to one ScrollView2D child, which it tracks as child views are added
 * and removed. onDown decides for each gesture whether that scroll view takes part and records the
 * choice in _scrollViewReceivedOnDown. The later scroll, fling, up and cancel callbacks are
 * forwarded only while that flag is set and a scroll view is tracked. Otherwise they return
 * neutral results: null, false, or the unchanged delta. onDown must therefore run first in each
 * gesture.
 */
package com.briviza.services.portfolio.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.content.ScrollView2D;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class ArticleView extends EntityView implements OnGestureListener
{
	/**
	 * Net count of ScrollView2D children added minus removed; adding two gives 2, and only the
	 * first becomes _scrollView while the second logs a warning.
	 */
	private AtomicInteger _scrollViewCounter = new AtomicInteger (0);
	private ScrollView2D _scrollView = null;
	/**
	 * Decided by each onDown and cleared by onUp; every other callback checks it before
	 * forwarding.
	 */
	private boolean _scrollViewReceivedOnDown = false;

	public ArticleView (final Activity activity)
	{
		super (activity);
	}

	@Override
	public void addView (final View child, final int index, final ViewGroup.LayoutParams params)
	{
		super.addView (child, index, params);

		if (child instanceof ScrollView2D)
		{
			// We want to check there is only one instance of this sub-view (and log differently if not).
			if (_scrollViewCounter.incrementAndGet () == 1)
			{
				// Only the child that brings the count to 1 is kept.
				_scrollView = (ScrollView2D) child;
			}
			else
			{
				DpsLog.w (DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
			}
		}
	}

	@Override
	public void removeAllViews ()
	{
		super.removeAllViews ();

		// Resetting both lets the next ScrollView2D added be tracked again from a count of 1.
		_scrollView = null;
		_scrollViewCounter.set (0);
	}

	@Override
	public void removeView (final View view)
	{
		super.removeView (view);

		if (view instanceof ScrollView2D)
		{
			_scrollView = null;
			// A non-zero count after removal, e.g. going from 2 to 1, logs the same warning.
			if (_scrollViewCounter.decrementAndGet () != 0)
			{
				DpsLog.w (DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
			}
		}
	}

	@Override
	public boolean onUp (final MotionEvent ev)
	{
		boolean consumeEvent = false;
		// Cleared here so the scroll view only gets onUp for gestures whose down it also received.
		if (_scrollViewReceivedOnDown)
		{
			_scrollViewReceivedOnDown = false;
			if (_scrollView != null)
			{
				consumeEvent = _scrollView.onUp (ev);
			}
		}
		return (consumeEvent);
	}

	@Override
	public ScrollDescriptor canScroll (final Vector2D scrollDelta)
	{
		return (_scrollViewReceivedOnDown && _scrollView != null
			? _scrollView.canScroll (scrollDelta)
			: null);
	}

	@Override
	public boolean onFling (	final MotionEvent e1,
									final MotionEvent e2,
									final float velocityX,
									final float velocityY)
	{
		return (_scrollViewReceivedOnDown && _scrollView != null
			? _scrollView.onFling (e1, e2, velocityX, velocityY)
			: false);
	}

	@Override
	public void onShowPress (final MotionEvent e)
	{}

	@Override
	public boolean onDown (final MotionEvent e)
	{
		// The scroll view takes part in this gesture only when the child hit test does not match.
		if (_scrollView == null || UiUtils.childViewHitTest (_scrollView, e.getRawX (), e.getRawY ()))
		{
			_scrollViewReceivedOnDown = false;
		}
		else
		{
			_scrollViewReceivedOnDown = true;
			_scrollView.onDown (e);
		}
		// We want the gesture recognizer to always send further events to us
		return (true);
	}

	@Override
	public boolean onSingleTapUp (final MotionEvent e)
	{
		return (false);
	}

	@Override
	public void onLongPress (final MotionEvent e)
	{}

	@Override
	public Vector2D allowScroll (final Vector2D scrollDelta)
	{
		// When the scroll view is not engaged, the delta passes through unchanged instead of null.
		return (_scrollViewReceivedOnDown && _scrollView != null ?
			_scrollView.allowScroll (scrollDelta) : scrollDelta);
	}

	@Override
	public Vector2D doScroll (	final Vector2D delta,
								final Vector2D scroll,
								final ScrollDescriptor descriptor)
	{
		return (_scrollViewReceivedOnDown && _scrollView != null
			? _scrollView.doScroll (delta, scroll, descriptor)
			: null);
	}

	@Override
	public void onCancel ()
	{
		// The flag is not cleared here; the next onDown sets it afresh.
		if (_scrollViewReceivedOnDown && _scrollView != null)
		{
			_scrollView.onCancel ();
		}
	}
}
