/*
 * Lays out up to five PeekabooView slots side by side in a strip: far left, near left, in view,
 * near right and far right. The strip is a fifth of the offered height. Each slot is a fifth of
 * the width with a 1px gap on each side. onMeasure sizes the present slots, onLayout places them
 * at fixed fifths, and setMaxSize passes one bitmap size to every slot.
 */
package com.briviza.services.portfolio.placeholder.peekaboo;

import android.view.ViewGroup;

import com.briviza.services.portfolio.articlemodel.Dimension;

public class PeekabooController extends ViewGroup {
	private PeekabooView _inView;
	private PeekabooView _nearRight;
	private PeekabooView _nearLeft;
	private PeekabooView _farRight;
	private PeekabooView _farLeft;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The strip keeps the full offered width but only a fifth of the offered height, e.g.
		// 1080x1000 becomes 1080x200.
		setMeasuredDimension(width, height / 5);
		// Reads the stored size back so the slot math below uses exactly what was recorded.
		width = getMeasuredWidth();
		height = getMeasuredHeight();

		// each of the five slots takes a fifth of the width, minus a 1px gap on either side
		width = width / 5 - 2;

		// EXACTLY specs force every slot to the same fixed width and the full strip height.
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

		if (_inView != null) {
			_inView.measure(widthSpec, heightSpec);
		}
		if (_nearLeft != null) {
			_nearLeft.measure(widthSpec, heightSpec);
		}
		if (_nearRight != null) {
			_nearRight.measure(widthSpec, heightSpec);
		}
		if (_farLeft != null) {
			_farLeft.measure(widthSpec, heightSpec);
		}
		if (_farRight != null) {
			_farRight.measure(widthSpec, heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (_inView != null) {
			// The centre slot spans the second to third fifth; with width 500 it runs from x=201
			// to x=299, which is 98px and matches the measured slot width.
			_inView.layout((getMeasuredWidth() * 2 / 5) + 1, 0, (getMeasuredWidth() * 3 / 5) - 1, getMeasuredHeight());
		}
		if (_nearRight != null) {
			_nearRight.layout((getMeasuredWidth() * 3 / 5) + 1, 0, (getMeasuredWidth() * 4 / 5) - 1, getMeasuredHeight());
		}
		if (_nearLeft != null) {
			_nearLeft.layout((getMeasuredWidth() * 1 / 5) + 1, 0, (getMeasuredWidth() * 2 / 5) - 1, getMeasuredHeight());
		}
		if (_farLeft != null) {
			_farLeft.layout(1, 0, (getMeasuredWidth() * 1 / 5) - 1, getMeasuredHeight());
		}
		if (_farRight != null) {
			// Bounds come from integer fifths of the width, so widths not divisible by 5 give
			// uneven slots, e.g. 503 gives a 98px centre slot but a far right slot from 403 to
			// 502, 99px.
			_farRight.layout((getMeasuredWidth() * 4 / 5) + 1, 0, getMeasuredWidth() - 1, getMeasuredHeight());
		}
	}

	/**
	 * Unlike measure and layout, this dereferences every slot without a null check, so all five
	 * must be set first.
	 */
	public void setMaxSize(Dimension maxDimension) {
		_inView.setMaxSize(maxDimension);
		_nearRight.setMaxSize(maxDimension);
		_nearLeft.setMaxSize(maxDimension);
		_farRight.setMaxSize(maxDimension);
		_farLeft.setMaxSize(maxDimension);
	}

	protected PeekabooController() {
		super(null);
	}
}
