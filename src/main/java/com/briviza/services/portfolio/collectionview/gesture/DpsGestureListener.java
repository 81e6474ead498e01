package com.briviza.services.portfolio.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Receives the gestures of the central {@link DpsGestureDetector} and hands them to the views under the finger.
 * <p>
 * On each down the view tree is hit-tested from the root (screen coordinates, see
 * {@link UiUtils#childViewHitTest}); visible views (see {@link UiUtils#childViewVisibilityTest}) that supply an
 * {@link OnGestureListener}, a double-tap listener or a scale listener (through {@link HasOnGestureListener},
 * {@link HasOnDoubleTapListener}, {@link HasOnScaleGestureListener}, or by implementing the interface themselves)
 * become the targets of the gesture, innermost view first. Among overlapping siblings only the topmost one that
 * yields a target is used. A target whose gesture listener returns false from onDown takes no further part.
 * <p>
 * Scrolling is negotiated on each move: going outwards, each target is asked how much of the remaining scroll it
 * takes ({@link OnGestureListener#canScroll}), then may limit what is passed on to the targets around it
 * ({@link OnGestureListener#allowScroll}); afterwards each target that took part scrolls by the delta it
 * offered ({@link OnGestureListener#doScroll}). A fling goes to the targets that scrolled, innermost first, until
 * one takes it. Taps go innermost first until one takes them. A gesture that ends without an up (a cancel) is
 * reported with {@link OnGestureListener#onCancel} when the next one starts or on {@link #reset()}.
 * <p>
 * The external listener receives the down of a gesture that no view took, and a confirmed single tap that no view
 * took.
 */
@Singleton
public class DpsGestureListener extends GestureDetector.SimpleOnGestureListener
		implements ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * A view taking part in the current gesture, with the listeners it supplies.
	 */
	private static final class GestureTarget {
		final View view;
		final OnGestureListener gestureListener;
		final GestureDetector.OnDoubleTapListener doubleTapListener;
		final ScaleGestureDetector.OnScaleGestureListener scaleListener;

		/** False once the gesture listener declined the down. */
		boolean interested = true;
		/** True once the target took part in a scroll of the current gesture. */
		boolean scrolled = false;

		GestureTarget(final View view, final OnGestureListener gestureListener,
					  final GestureDetector.OnDoubleTapListener doubleTapListener,
					  final ScaleGestureDetector.OnScaleGestureListener scaleListener) {
			this.view = view;
			this.gestureListener = gestureListener;
			this.doubleTapListener = doubleTapListener;
			this.scaleListener = scaleListener;
		}
	}

	/**
	 * A target with the descriptor it returned from canScroll and the scroll it was offered.
	 */
	private static final class ScrollPart {
		final GestureTarget target;
		final OnGestureListener.ScrollDescriptor descriptor;
		final OnGestureListener.Vector2D offered;

		ScrollPart(final GestureTarget target, final OnGestureListener.ScrollDescriptor descriptor,
				   final OnGestureListener.Vector2D offered) {
			this.target = target;
			this.descriptor = descriptor;
			this.offered = offered;
		}
	}

	/**
	 * Held weakly: this listener outlives the activity whose decor view it is.
	 */
	private WeakReference<View> _root = new WeakReference<View>(null);

	private OnGestureListener _externalListener = null;

	/**
	 * The targets of the current (or last) gesture, innermost first. They are kept after the up, for the confirmed
	 * single tap and the double tap that follow it.
	 */
	private List<GestureTarget> _targets = new ArrayList<GestureTarget>();

	/** Between a down and its up. */
	private boolean _gestureInProgress = false;
	/** The external listener received the down of the current gesture. */
	private boolean _externalHasGesture = false;
	/** The innermost target took the single tap. */
	private boolean _tapConsumed = false;

	/** Fractions of a pixel not yet scrolled. */
	private float _scrollRemainderX = 0f;
	private float _scrollRemainderY = 0f;

	/** The listener that accepted the current scale gesture. */
	private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;

	@Inject
	public DpsGestureListener() {
	}

	/**
	 * Sets the view the hit test starts from, normally the window's decor view.
	 */
	public void setRoot(final View root) {
		_root = new WeakReference<View>(root);
	}

	/**
	 * Sets the listener for the gestures that no view takes.
	 */
	public void setExternalOnGestureListener(final OnGestureListener listener) {
		_externalListener = listener;
	}

	/**
	 * Ends the current gesture (reporting a cancel to its targets) and forgets all targets.
	 */
	public void reset() {
		DpsLog.v(DpsLogCategory.GESTURE, "reset");

		cancelGesture();
		_targets = new ArrayList<GestureTarget>();
		_scaleTarget = null;
		_externalHasGesture = false;
		_tapConsumed = false;
	}

	// region OnGestureListener

	@Override
	public boolean onDown(final MotionEvent e) {
		// The previous gesture never saw its up, so it was cancelled.
		if (_gestureInProgress) {
			cancelGesture();
		}

		_targets = hitTest(e.getRawX(), e.getRawY());
		_gestureInProgress = true;
		_externalHasGesture = false;
		_tapConsumed = false;
		_scrollRemainderX = 0f;
		_scrollRemainderY = 0f;

		DpsLog.v(DpsLogCategory.GESTURE, "onDown at [%f, %f] with %d targets", e.getRawX(), e.getRawY(), _targets.size());

		boolean consumed = false;
		for (final GestureTarget target : _targets) {
			if (target.gestureListener != null) {
				target.interested = target.gestureListener.onDown(e);
				consumed |= target.interested;
			}
		}

		if (!consumed && _externalListener != null) {
			_externalHasGesture = true;
			consumed = _externalListener.onDown(e);
		}

		return consumed;
	}

	/**
	 * Called by {@link DpsGestureDetector} on every up.
	 */
	public boolean onUp(final MotionEvent e) {
		boolean consumed = false;

		for (final GestureTarget target : _targets) {
			if (target.interested && target.gestureListener != null) {
				consumed |= target.gestureListener.onUp(e);
			}
		}

		if (_externalHasGesture && _externalListener != null) {
			consumed |= _externalListener.onUp(e);
		}

		_gestureInProgress = false;
		return consumed;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
		for (final GestureTarget target : _targets) {
			if (target.interested && target.gestureListener != null) {
				target.gestureListener.onShowPress(e);
			}
		}
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		boolean innermost = true;

		for (final GestureTarget target : _targets) {
			if (target.interested && target.gestureListener != null) {
				if (target.gestureListener.onSingleTapUp(e)) {
					// Only a tap taken by the view under the finger (a card, a button) counts as handled for the
					// external listener; the containers around it return true to keep receiving the gesture.
					_tapConsumed = innermost;
					return true;
				}
				innermost = false;
			}
		}

		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
		for (final GestureTarget target : _targets) {
			if (target.interested && target.gestureListener != null) {
				target.gestureListener.onLongPress(e);
			}
		}
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		// Whole pixels only; the fractions are carried over to the next move.
		_scrollRemainderX += distanceX;
		_scrollRemainderY += distanceY;
		final int dx = (int) _scrollRemainderX;
		final int dy = (int) _scrollRemainderY;
		_scrollRemainderX -= dx;
		_scrollRemainderY -= dy;

		if (dx == 0 && dy == 0) {
			return !_targets.isEmpty();
		}

		final OnGestureListener.Vector2D requested = new OnGestureListener.Vector2D(dx, dy);
		OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(requested);
		final List<ScrollPart> parts = new ArrayList<ScrollPart>();

		// Negotiation, innermost first: each target takes its share of what is left, then decides how much of the
		// rest the targets around it may have.
		for (final GestureTarget target : _targets) {
			if (remaining.x == 0 && remaining.y == 0) {
				break;
			}
			if (!target.interested || target.gestureListener == null) {
				continue;
			}

			final OnGestureListener.Vector2D offered = new OnGestureListener.Vector2D(remaining);
			final OnGestureListener.ScrollDescriptor descriptor = target.gestureListener.canScroll(new OnGestureListener.Vector2D(offered));
			if (descriptor != null) {
				parts.add(new ScrollPart(target, descriptor, offered));
				remaining = new OnGestureListener.Vector2D(
						remainder(remaining.x, descriptor.consumed.x),
						remainder(remaining.y, descriptor.consumed.y));
			}

			final OnGestureListener.Vector2D allowed = target.gestureListener.allowScroll(remaining);
			remaining = (allowed != null) ? new OnGestureListener.Vector2D(allowed) : new OnGestureListener.Vector2D(0, 0);
		}

		// Each target that took part scrolls by the delta it offered.
		for (final ScrollPart part : parts) {
			part.target.scrolled = true;
			part.target.gestureListener.doScroll(new OnGestureListener.Vector2D(part.descriptor.delta), part.offered, part.descriptor);
		}

		DpsLog.v(DpsLogCategory.GESTURE, "onScroll [%d, %d] taken by %d targets", dx, dy, parts.size());
		return !parts.isEmpty();
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		boolean anyScrolled = false;
		for (final GestureTarget target : _targets) {
			anyScrolled |= target.scrolled;
		}

		// The fling continues the scroll: it goes to the targets that scrolled, or to all of them if none did.
		for (final GestureTarget target : _targets) {
			if (target.interested && target.gestureListener != null && (target.scrolled || !anyScrolled)) {
				if (target.gestureListener.onFling(e1, e2, velocityX, velocityY)) {
					return true;
				}
			}
		}

		return false;
	}

	// endregion

	// region OnDoubleTapListener

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		for (final GestureTarget target : _targets) {
			if (target.interested && target.doubleTapListener != null && target.doubleTapListener.onSingleTapConfirmed(e)) {
				return true;
			}
		}

		if (!_tapConsumed && _externalListener instanceof GestureDetector.OnDoubleTapListener) {
			return ((GestureDetector.OnDoubleTapListener) _externalListener).onSingleTapConfirmed(e);
		}

		return _tapConsumed;
	}

	@Override
	public boolean onDoubleTap(final MotionEvent e) {
		for (final GestureTarget target : _targets) {
			if (target.interested && target.doubleTapListener != null && target.doubleTapListener.onDoubleTap(e)) {
				return true;
			}
		}

		if (_externalListener instanceof GestureDetector.OnDoubleTapListener) {
			return ((GestureDetector.OnDoubleTapListener) _externalListener).onDoubleTap(e);
		}

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(final MotionEvent e) {
		for (final GestureTarget target : _targets) {
			if (target.interested && target.doubleTapListener != null && target.doubleTapListener.onDoubleTapEvent(e)) {
				return true;
			}
		}

		if (_externalListener instanceof GestureDetector.OnDoubleTapListener) {
			return ((GestureDetector.OnDoubleTapListener) _externalListener).onDoubleTapEvent(e);
		}

		return false;
	}

	// endregion

	// region OnScaleGestureListener

	@Override
	public boolean onScaleBegin(final ScaleGestureDetector detector) {
		// The pinch goes to the targets of the gesture under way, else to the views under its focus point.
		// The focus point is in the root view's coordinates; the hit test works in screen coordinates.
		final int[] origin = new int[2];
		final View root = _root.get();
		if (root != null) {
			root.getLocationOnScreen(origin);
		}
		final List<GestureTarget> candidates = (_gestureInProgress && !_targets.isEmpty())
				? _targets : hitTest(detector.getFocusX() + origin[0], detector.getFocusY() + origin[1]);

		_scaleTarget = null;
		for (final GestureTarget target : candidates) {
			if (target.interested && target.scaleListener != null && target.scaleListener.onScaleBegin(detector)) {
				_scaleTarget = target.scaleListener;
				DpsLog.v(DpsLogCategory.GESTURE, "onScaleBegin taken by %s", target.view);
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onScale(final ScaleGestureDetector detector) {
		return (_scaleTarget != null) && _scaleTarget.onScale(detector);
	}

	@Override
	public void onScaleEnd(final ScaleGestureDetector detector) {
		if (_scaleTarget != null) {
			_scaleTarget.onScaleEnd(detector);
			_scaleTarget = null;
		}
	}

	// endregion

	// region Helpers

	private void cancelGesture() {
		if (_gestureInProgress) {
			for (final GestureTarget target : _targets) {
				if (target.interested && target.gestureListener != null) {
					target.gestureListener.onCancel();
				}
			}
		}
		_gestureInProgress = false;
	}

	/**
	 * What is left of an offered scroll once part of it is consumed; never beyond zero.
	 */
	private static int remainder(final int offered, final int consumed) {
		final int rest = offered - consumed;
		return (offered != 0 && Integer.signum(rest) == Integer.signum(offered)) ? rest : 0;
	}

	/**
	 * The targets at the given screen point, innermost first.
	 */
	private List<GestureTarget> hitTest(final float x, final float y) {
		final List<GestureTarget> targets = new ArrayList<GestureTarget>();
		final View root = _root.get();
		if (root != null) {
			collectTargets(root, x, y, targets);
		}
		return targets;
	}

	/**
	 * Adds the targets of a view's subtree, then the view itself. Children are tried topmost first and the first
	 * that yields a target wins, so a view is not reached through another one covering it.
	 *
	 * @return true if the subtree yielded a target
	 */
	private boolean collectTargets(final View view, final float x, final float y, final List<GestureTarget> out) {
		boolean found = false;

		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0 && !found; i--) {
				final View child = group.getChildAt(i);
				if (child != null && UiUtils.childViewVisibilityTest(child) && UiUtils.childViewHitTest(child, x, y)) {
					found = collectTargets(child, x, y, out);
				}
			}
		}

		final GestureTarget target = targetFor(view);
		if (target != null) {
			out.add(target);
			found = true;
		}

		return found;
	}

	private static GestureTarget targetFor(final View view) {
		OnGestureListener gestureListener = null;
		if (view instanceof HasOnGestureListener) {
			gestureListener = ((HasOnGestureListener) view).getOnGestureListener();
		}
		if (gestureListener == null && view instanceof OnGestureListener) {
			gestureListener = (OnGestureListener) view;
		}

		GestureDetector.OnDoubleTapListener doubleTapListener = null;
		if (view instanceof HasOnDoubleTapListener) {
			doubleTapListener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
		}
		if (doubleTapListener == null && view instanceof GestureDetector.OnDoubleTapListener) {
			doubleTapListener = (GestureDetector.OnDoubleTapListener) view;
		}

		ScaleGestureDetector.OnScaleGestureListener scaleListener = null;
		if (view instanceof HasOnScaleGestureListener) {
			scaleListener = ((HasOnScaleGestureListener) view).getOnScaleGestureListener();
		}
		if (scaleListener == null && view instanceof ScaleGestureDetector.OnScaleGestureListener) {
			scaleListener = (ScaleGestureDetector.OnScaleGestureListener) view;
		}

		if (gestureListener == null && doubleTapListener == null && scaleListener == null) {
			return null;
		}

		return new GestureTarget(view, gestureListener, doubleTapListener, scaleListener);
	}

	// endregion
}
