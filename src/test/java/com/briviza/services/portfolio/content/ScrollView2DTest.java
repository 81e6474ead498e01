/*
 * Builds a ScrollView2D through ViewFactory and sets it up for three 768x1024 pages shown at scale
 * 0.5 in a 384x512 frame. At that scale the content is 1536 high, so scrollY runs from 0 to 1536 -
 * 512 = 1024. The listener records the top as t and end-of-scroll events, and the tests compare
 * these with getScrollY, which is in frame pixels. drag and pinch build the touch input that
 * ArticleView and a ScaleGestureDetector would hand the view.
 */
package com.briviza.services.portfolio.content;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener.Vector2D;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The scroll view of a paged fit-to-screen article, set up as the fixed-layout controller sets it up: three 768x1024
 * pages shown at half size in a 384x512 frame, snapping vertically. Scrolling stays within the pages, a drag comes
 * to rest on a page boundary, and pinching keeps the zoom within the scaling limits.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollView2DTest {
    private Activity _activity;
    private ScrollView2D _scrollView;
    /**
     * One entry per onScrollEnd, of the form "end " plus the vertical direction.
     */
    private final List<String> _events = new ArrayList<String>();
    /**
     * The last top the listener reported, 0 until a scroll happens. It runs at twice scrollY: at
     * scrollY 1024, t is 2048.
     */
    private int _top = 0;

    @Before
    public void createScrollView() {
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _scrollView = MainApplication.getApplication().getApplicationGraph().get(ViewFactory.class).createScrollView(_activity);
        _scrollView.addScrollListener(new ScrollView2D.ScrollListener() {
            @Override
            public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
                _top = t;
            }

            @Override
            public void onScrollEnd(ScrollView2D.Direction horizontal, ScrollView2D.Direction vertical) {
                _events.add("end " + vertical);
            }
        });
        // Page width 768 and height 1024 with a 3f factor give three pages, snapping only
        // vertically.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.VERTICAL_ONLY, 768, 1f, 1024, 3f, true);
        _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        _scrollView.setLayoutParams(new FrameLayout.LayoutParams(384, 512));
        // Half scale maps the 768-wide page onto the 384-wide frame.
        _scrollView.setScalingFactor(0.5f, 0.5f, new Rect(0, 0, 384, 512), true);
        _activity.setContentView(_scrollView);
        // Measured and laid out by hand, so the view has its size before any test scrolls it.
        _scrollView.measure(View.MeasureSpec.makeMeasureSpec(384, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
        _scrollView.layout(0, 0, 384, 512);
    }

    @Test
    public void scrollingIsClampedToTheContent() {
        // Asks for 5000, which is clamped to the last page. The listener's t is 2048, page height
        // 1024 times two, so the top is in chunk 2.
        _scrollView.scrollToScaledPosition(0, 5000, false, true);
        assertEquals(2048, _top);
        assertEquals(1024, _scrollView.getScrollY());
        assertEquals(2, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP));

        // At the bottom limit with overscroll NONE, a further drag down leaves scrollY at 1024.
        drag(0, 300);
        assertEquals(1024, _scrollView.getScrollY());
        drag(0, -5000);
        assertEquals(0, _scrollView.getScrollY());
        assertEquals(0, _scrollView.getScrollX());
    }

    @Test
    public void aDragComesToRestOnAPageBoundary() {
        // A 300-pixel drag settles at 512, which is one page at half size (1024 * 0.5). t is then
        // 1024 and the top chunk is 1.
        drag(0, 300);
        _scrollView.finishAnimation();
        assertEquals(512, _scrollView.getScrollY());
        assertEquals(1024, _top);
        assertEquals(1, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP));
        assertEquals(List.of("end DOWN"), _events);

        // Dragging back 200 from 512 also settles at 512, not on the first page.
        drag(0, -200);
        _scrollView.finishAnimation();
        assertEquals(512, _scrollView.getScrollY());
    }

    @Test
    public void pinchingKeepsTheScaleWithinItsLimits() {
        // With these limits the scale stays between 0.5 and 1. Spreading from 200 to 800 (four
        // times 0.5 would be 2) stops at 1. Closing from 600 to 180 (0.3 of 1) stops at 0.5.
        _scrollView.setScalingLimits(1f, 2f, 1f, true);

        pinch(200, 800);
        assertEquals(1f, _scrollView.getScalingFactor(), 0.001f);
        pinch(600, 180);
        assertEquals(0.5f, _scrollView.getScalingFactor(), 0.001f);

        // With scaling off, the same outward pinch leaves the scale at 0.5.
        _scrollView.setScalingEnabled(false);
        pinch(200, 800);
        assertEquals(0.5f, _scrollView.getScalingFactor(), 0.001f);
    }

    /** Moves a finger by dx, dy (scroll pixels) and lifts it, as ArticleView hands a drag on. */
    private void drag(int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        _scrollView.onDown(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
        Vector2D delta = new Vector2D(dx, dy);
        // doScroll runs only when canScroll gives a non-null result, and then receives what
        // allowScroll returns.
        if (_scrollView.canScroll(delta) != null) {
            _scrollView.doScroll(_scrollView.allowScroll(delta), delta, null);
        }
        // The lift point is 200 - dy, so the finger moves against the scroll direction, as a real
        // drag would.
        _scrollView.onUp(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 200 - dy, 0));
    }

    /** Two fingers about the centre of the view, moving from one distance apart to another. */
    private void pinch(int fromSpan, int toSpan) {
        ScaleGestureDetector detector = new ScaleGestureDetector(_activity, _scrollView.getOnScaleGestureListener());
        long down = SystemClock.uptimeMillis();
        detector.onTouchEvent(twoFingers(down, down, MotionEvent.ACTION_DOWN, fromSpan, 1));
        // The shifted pointer index 1 marks the second finger as the one going down; the same
        // encoding is used for its lift below.
        detector.onTouchEvent(twoFingers(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan, 2));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 20 ms apart step the span linearly, using integer division. From 200 to
            // 800, step 1 gives 200 + 600 * 1 / 10 = 260.
            detector.onTouchEvent(twoFingers(down, down + step * 20, MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * step / 10, 2));
        }
        detector.onTouchEvent(twoFingers(down, down + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toSpan, 2));
        detector.onTouchEvent(twoFingers(down, down + 240, MotionEvent.ACTION_UP, toSpan, 1));
    }

    private static MotionEvent twoFingers(long downTime, long time, int action, int span, int pointerCount) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerCount];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit symmetrically about x 192, y 256, the centre of the 384x512 frame. With
            // one pointer, only the left finger is placed.
            coords[i].x = 192 + (i == 0 ? -span / 2f : span / 2f);
            coords[i].y = 256;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(downTime, time, action, pointerCount, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
