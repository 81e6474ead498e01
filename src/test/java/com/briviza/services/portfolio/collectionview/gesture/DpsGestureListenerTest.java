package com.briviza.services.portfolio.collectionview.gesture;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.view.CollectionView;
import com.briviza.services.portfolio.collectionview.view.EntityView;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.content.ScrollView2D;
import com.briviza.services.portfolio.content.overlays.ButtonOverlayView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gestures on the main screen reach the views that take them through the activity's DpsGestureDetector and
 * DpsGestureListener: a flick too short to page by dragging is a fling the collection view takes and pages with; in
 * the fixed-layout article "overlay-gallery" a double tap and a pinch go to its scroll view, which zooms, unless a
 * view inside it, such as a button, takes them first.
 */
public class DpsGestureListenerTest extends AppTest {

    /** The scroll view of the article on the collection view's current page, or null. */
    private static ScrollView2D focusScrollView(CollectionActivity activity) {
        final CollectionView collectionView = (CollectionView) activity.getFocusCollectionFragment().getView();
        for (int i = 0; i < collectionView.getChildCount(); i++) {
            final View child = collectionView.getChildAt(i);
            if (child instanceof EntityView && child.getLeft() == collectionView.getCurrentPage() * collectionView.getWidth()) {
                return find(child, ScrollView2D.class);
            }
        }
        return null;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A quick 60 pixel flick to the left. */
    private void flick(CollectionActivity activity) {
        final long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, new float[] { 200, 300 });
        touch(activity, t, t + 10, MotionEvent.ACTION_MOVE, new float[] { 170, 300 });
        touch(activity, t, t + 20, MotionEvent.ACTION_MOVE, new float[] { 140, 300 });
        touch(activity, t, t + 25, MotionEvent.ACTION_UP, new float[] { 140, 300 });
        idle(500);
    }

    private void doubleTap(CollectionActivity activity, float x, float y) {
        final long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, new float[] { x, y });
        touch(activity, t, t + 50, MotionEvent.ACTION_UP, new float[] { x, y });
        touch(activity, t + 150, t + 150, MotionEvent.ACTION_DOWN, new float[] { x, y });
        touch(activity, t + 150, t + 200, MotionEvent.ACTION_UP, new float[] { x, y });
        idle(500);
    }

    /** Two fingers 180 pixels apart spread to 300 pixels. */
    private void pinchOut(CollectionActivity activity, float x, float y) {
        final long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, new float[] { x - 90, y });
        touch(activity, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] { x - 90, y }, new float[] { x + 90, y });
        for (int i = 1; i <= 6; i++) {
            touch(activity, t, t + 10 + i * 20, MotionEvent.ACTION_MOVE,
                    new float[] { x - 90 - i * 10, y }, new float[] { x + 90 + i * 10, y });
        }
        touch(activity, t, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] { x - 150, y }, new float[] { x + 150, y });
        touch(activity, t, t + 160, MotionEvent.ACTION_UP, new float[] { x - 150, y });
        idle(500);
    }

    @Test
    public void flingDoubleTapAndPinchReachTheViewsThatTakeThem() {
        final CollectionActivity activity = launch().get();
        tap(activity, waitForText(activity, "Welcome to the Portfolio"));
        waitFor("the article", () -> "home/welcome".equals(focusName(activity)));

        flick(activity);
        waitFor("the fling to more", () -> "home/more".equals(focusName(activity)));
        flick(activity);
        waitFor("the fling to overlay-gallery", () -> "home/overlay-gallery".equals(focusName(activity)));

        final ScrollView2D scrollView = waitFor("the article's scroll view", () -> focusScrollView(activity));
        final ViewGroup articleView = (ViewGroup) scrollView.getParent();
        // A WebView loads nothing here: the page-finished callback of the page's web overlay is made as the engine
        // makes it. The loading splash screen, which takes taps, then gives way to the page.
        final WebView webView = waitFor("the web overlay's page", () -> {
            final WebView view = find(articleView, WebView.class);
            return (view != null && shadowOf(view).getLastLoadedUrl() != null) ? view : null;
        });
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        final SplashScreenView splash = find(articleView, SplashScreenView.class);
        waitFor("the page shown", () -> !splash.isShown());
        final float fitted = waitFor("the fitted scale", () -> scrollView.getScalingFactor() > 0 ? scrollView.getScalingFactor() : null);
        final float x = scrollView.getWidth() / 2f;
        final float y = 300;

        // The page's button takes a double tap on it before the scroll view around it can.
        final ButtonOverlayView button = find(articleView, ButtonOverlayView.class);
        final int[] location = new int[2];
        button.getLocationOnScreen(location);
        doubleTap(activity, location[0] + button.getWidth() / 2f, location[1] + button.getHeight() / 2f);
        assertEquals(fitted, scrollView.getScalingFactor(), 0.001f);

        doubleTap(activity, x, y);
        waitFor("the zoom of the double tap", () -> scrollView.getScalingFactor() > fitted * 1.5f);
        doubleTap(activity, x, y);
        waitFor("the zoom back", () -> Math.abs(scrollView.getScalingFactor() - fitted) < 0.01f);

        pinchOut(activity, x, y);
        waitFor("the zoom of the pinch", () -> scrollView.getScalingFactor() > fitted * 1.2f);
        assertEquals("home/overlay-gallery", focusName(activity));
    }
}
