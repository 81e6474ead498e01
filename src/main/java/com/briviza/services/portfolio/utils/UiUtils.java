package com.briviza.services.portfolio.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.briviza.services.portfolio.collectionview.gesture.VisibilityOverrider;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiUtils {

	/**
	 * Matches an optional minus sign, digits with an optional decimal part, and a unit of letters or %,
	 * with whitespace allowed around both. For example, " 12.5 dp " gives group 1 "12.5" and group
	 * 3 "dp".
	 */
	public static final Pattern DIMENSION_UNIT_PATTERN = Pattern
			.compile("^\\s*(-?\\d+(\\.\\d+)?)\\s*([a-zA-Z%]+)\\s*$");

	public enum DimensionUnit {
		/** pixels */
		PX,
		/** device independent pixels, also known as DP */
		DIP,
		/** device independent pixels, also known as DIP */
		DP,
		/** scaled pixels */
		SP,
		/** points, 1:72 scale of inches */
		PT,
		/** inches */
		IN,
		/** millimeters */
		MM,
		/** relative units, e.g. 50% */
		PERC;

		@SuppressLint("DefaultLocale")
		public static DimensionUnit parse(String unit) {
			final String u = unit.toLowerCase();
			if (u.equals("px")) {
				return PX;
			} else if (u.equals("dip")) {
				return DIP;
			} else if (u.equals("dp")) {
				return DP;
			} else if (u.equals("sp")) {
				return SP;
			} else if (u.equals("pt")) {
				return PT;
			} else if (u.equals("in")) {
				return IN;
			} else if (u.equals("mm")) {
				return MM;
			} else if (u.equals("%")) {
				return PERC;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns fallback unless the string parses with a known, non-percent unit. Negative numbers
	 * clamp to 0, so "-4px" gives 0.
	 */
	public static int dimensionalStringToPx(String dimension, int fallback,
			DisplayMetrics displayMetrics) {
		if (dimension != null) {
			final Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimension);
			// Group 1: number, group 2: decimal, group 3: measurement unit
			if (matcher.matches()) {
				final float value = Math.max(0,
						Float.valueOf(matcher.group(1)));
				final DimensionUnit unit = DimensionUnit.parse(matcher
						.group(3).toLowerCase());
				if (unit != null) {
					// Percent needs a reference size, which this overload lacks, so it logs and
					// keeps fallback.
					if (unit.equals(DimensionUnit.PERC)) {
						// Cannot parse relative percent values.
						DpsLog.e(
								DpsLogCategory.PARSING,
								"Wrong parsing method used for relative (%) dimensional string");
					} else {
						fallback = dimensionToPixels(displayMetrics, value,
								unit, 0);
					}
				} else {
					DpsLog.w(DpsLogCategory.PARSING,
							"Unrecognized dimensional unit: " + dimension);
				}
			} else {
				DpsLog.w(DpsLogCategory.PARSING,
						"Unparsable dimensional value: " + dimension);
			}
		}
		return fallback;
	}

	/**
	 * Like the overload above, but resolves percent against relativeValue: "50%" with 300 gives
	 * 150.
	 */
	public static int dimensionalStringToPx(String dimension, int fallback,
			int relativeValue, DisplayMetrics displayMetrics) {
		if (dimension != null) {
			final Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimension);
			// Group 1: number, group 2: decimal, group 3: measurement unit
			if (matcher.matches()) {
				final float value = Math.max(0,
						Float.valueOf(matcher.group(1)));
				final DimensionUnit unit = DimensionUnit.parse(matcher
						.group(3).toLowerCase());
				if (unit != null) {
					fallback = dimensionToPixels(displayMetrics, value, unit,
							relativeValue);
				} else {
					DpsLog.w(DpsLogCategory.PARSING,
							"Unrecognized diemnsional unit: " + dimension);
				}
			} else {
				DpsLog.w(DpsLogCategory.PARSING,
						"Unparsable dimesnional value: " + dimension);
			}
		}
		return fallback;
	}

	/**
	 * PT is converted exactly like DP. relativeValue is used only for PERC. A null unit throws
	 * NullPointerException at the switch.
	 */
	public static int dimensionToPixels(DisplayMetrics displayMetrics,
			float value, DimensionUnit unit, int relativeValue) {
		final int px;
		switch (unit) {
		case PX:
			px = Math.round(value);
			break;
		case PT:
		case DIP:
		case DP:
			px = dpToPx(displayMetrics, value);
			break;
		case SP:
			px = spToPx(displayMetrics, value);
			break;
		case IN:
			px = inToPx(displayMetrics, value);
			break;
		case MM:
			px = mmToPx(displayMetrics, value);
			break;
		case PERC:
			// Truncates toward zero: 33.3% of 200 is 66.6, which becomes 66.
			px = (int) ((value / 100.0) * relativeValue);
			break;
		default:
			px = 0;
			break;
		}
		return px;
	}

	/**
	 * Converts device independent pixels to pixels.
	 * 
	 * @param displayMetrics
	 *            the providing display metrics
	 * 
	 * @param dpValue
	 *            the device independent pixels to be converted
	 * 
	 * @return the number of pixels, as an integer
	 */
	public static int dpToPx(DisplayMetrics displayMetrics, float dpValue) {
		// Uses xdpi, the physical horizontal density, rather than the density bucket. With xdpi
		// 320, 10 dp gives 20 px.
		return Math.round((displayMetrics.xdpi / 160) * dpValue);
	}

	/**
	 * Converts inches to pixels.
	 * 
	 * @param displayMetrics
	 *            the providing display metrics
	 * 
	 * @param inValue
	 *            the inches to be converted
	 * 
	 * @return the number of pixels, as an integer
	 */
	public static int inToPx(DisplayMetrics displayMetrics,
			float inValue) {
		// With xdpi 320, 0.5 in gives 160 px.
		return Math.round(displayMetrics.xdpi * inValue);
	}
	
	/**
	 * Converts millimeters to pixels.
	 * 
	 * @param displayMetrics
	 *            the providing display metrics
	 * 
	 * @param mmValue
	 *            the mm to be converted
	 * 
	 * @return the number of pixels, as an integer
	 */
	public static int mmToPx(DisplayMetrics displayMetrics,
			float mmValue) {
		// There are 25.4 mm per inch. With xdpi 254, 10 mm gives 100 px.
		return Math.round((float) (displayMetrics.xdpi / 25.4) * mmValue);
	}

	/**
	 * Converts scaled pixels to pixels.
	 * 
	 * @param displayMetrics
	 *            the providing display metrics
	 * 
	 * @param spValue
	 *            the scaled pixels to be converted
	 * 
	 * @return the number of pixels, as an integer
	 */
	public static int spToPx(DisplayMetrics displayMetrics,
			float spValue) {
		// scaledDensity includes the user's font scale. At 2.0, 14 sp gives 28 px.
		return Math.round(displayMetrics.scaledDensity * spValue);
	}

	@SuppressLint("NewApi")
	public static void postInvalidateWithCompatibility(View view) {
		// From API 16 the invalidate waits for the next animation frame. Older versions invalidate
		// on the next loop pass.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}

	/**
	 * x and y must be screen coordinates, because the bounds come from getLocationOnScreen. Right
	 * and bottom edges are exclusive, and fractions are truncated.
	 */
	public static boolean childViewHitTest(View child, float x, float y) {
		final Rect rect = new Rect();
		final int[] location = new int[2];
		child.getLocationOnScreen(location);
		final int childViewLeft = location[0];
		final int childViewRight = childViewLeft + child.getWidth();
		final int childViewTop = location[1];
		final int childViewBottom = childViewTop + child.getHeight();
		rect.set(childViewLeft, childViewTop, childViewRight, childViewBottom);
		return rect.contains((int) x, (int) y);
	}

	/**
	 * A VisibilityOverrider view can count as visible even when it is not VISIBLE.
	 */
	public static boolean childViewVisibilityTest(View childView) {
		return childView.getVisibility() == View.VISIBLE
				|| (childView instanceof VisibilityOverrider && ((VisibilityOverrider) childView)
						.actingVisible());
	}


    /**
     * Calculates child's viewport {@link android.graphics.Rect} and sets
     * it into the passed {@code childViewport}
     * which should be pre-initialized and not {@code null}.
     * Note that the {@code childRect}'s coordinates
     * are expected to be already scrolled.
     */
    public static void setChildViewportRectRelativeToParentViewportRect(
            Rect childRect, Rect parentViewport, Rect childViewport) {
        // Checked first, so a null parent still requires a target rect.
        if (childViewport == null) {
            throw new IllegalArgumentException("Child Viewport should not be null");
        }
        // A null parent yields an empty viewport, not the whole child.
        if (parentViewport == null) {
            // no parent
            childViewport.set(0, 0, 0, 0);
        } else {
            // setIntersect writes childViewport only when the rects overlap. The offset then moves
            // it into child-local coordinates. Parent (0,0,100,100) and child (50,60,150,160)
            // intersect at (50,60,100,100), which becomes (0,0,50,40).
            boolean result = childViewport.setIntersect(parentViewport, childRect);
            if (result) {
                childViewport.offset(-childRect.left, -childRect.top);
            } else {
                // no intersection
                childViewport.set(0, 0, 0, 0);
            }
        }
    }
}
