/*
 * Declares the gesture callbacks a collection view can route to its parts. Scrolling is negotiated
 * in steps through canScroll, allowScroll and doScroll, and tap, press, fling, up and cancel
 * events arrive as platform MotionEvents. SimpleOnGestureListener gives do-nothing defaults that
 * also cover the platform double-tap callbacks, so a subclass overrides only what it needs.
 * ScrollDescriptor carries a requested delta and the part already consumed. Vector2D is an integer
 * point used for those deltas, and it can be rebuilt from a parcel.
 */
package com.briviza.services.portfolio.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener
{
    ScrollDescriptor canScroll(Vector2D delta);

    Vector2D allowScroll(Vector2D delta);

    Vector2D doScroll(Vector2D delta, Vector2D scrollYX, ScrollDescriptor descriptor);

    void onCancel();

    boolean onDown(MotionEvent e);

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    void onLongPress(MotionEvent e);

    void onShowPress(MotionEvent e);

    boolean onSingleTapUp(MotionEvent e);

    boolean onUp(MotionEvent ev);

    public static class ScrollDescriptor
    {
		/**
		 * Both vectors start at (0, 0), so a fresh descriptor holds no delta and nothing consumed.
		 */
		public Vector2D delta = new Vector2D(0, 0);
		public Vector2D consumed = new Vector2D(0, 0);

    }

	public static class SimpleOnGestureListener
		implements GestureDetector.OnDoubleTapListener, OnGestureListener
	{
		@Override
		public boolean onUp(MotionEvent ev) {
			return false;
		}

		/**
		 * Returns null, so no descriptor is offered unless a subclass overrides this.
		 */
		public ScrollDescriptor canScroll(Vector2D delta) {
			return null;
		}

		/**
		 * Hands back the same delta instance unchanged, not a copy.
		 */
		public Vector2D allowScroll(Vector2D delta) {
			return delta;
		}

		/**
		 * Returns null rather than a remaining or consumed vector.
		 */
		public Vector2D doScroll(Vector2D delta, Vector2D scrollYX, ScrollDescriptor descriptor) {
			return null;
		}

		public void onCancel() {
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

    }

    static class Vector2D extends Point
	{
		public Vector2D(int x, int y) {
			super(x, y);
		}

		public Vector2D(Vector2D v) {
			super(v.x, v.y);
		}

		/**
		 * Builds a (0, 0) vector first, then lets Point.readFromParcel overwrite x and y from the
		 * parcel.
		 */
		public static final Parcelable.Creator<Vector2D> CREATOR = new Parcelable.Creator<Vector2D>() {

			public Vector2D createFromParcel(Parcel in) {
				Vector2D vector = new Vector2D(0, 0);
				vector.readFromParcel(in);
				return vector;
			}

			public Vector2D[] newArray(int size) {
				return new Vector2D[size];
			}

		};

	}

};
