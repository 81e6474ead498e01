package com.briviza.services.portfolio.collectionview.gesture;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.content.ScrollView2D;
import com.briviza.services.portfolio.content.overlays.ButtonOverlayView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Gestures on the main screen reach the views that take them through the activity's DpsGestureDetector and
 * DpsGestureListener: a flick too short to page by dragging is a fling the collection view takes and pages with; in
 * the fixed-layout article "overlay-gallery" a double tap and a pinch go to its scroll view, which zooms, unless a
 * view inside it, such as a button, takes them first.
 */
public class DpsGestureListenerTest extends ArticleAppTest {

    /** A quick 60 pixel flick to the left. */
    private void flick(CollectionActivity activity) {
        final long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, new float[] { 200, 300 });
        touch(activity, t, t + 10, MotionEvent.ACTION_MOVE, new float[] { 170, 300 });
        touch(activity, t, t + 20, MotionEvent.ACTION_MOVE, new float[] { 140, 300 });
        touch(activity, t, t + 25, MotionEvent.ACTION_UP, new float[] { 140, 300 });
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

        final ScrollView2D scrollView = waitFor("the article's scroll view", () -> find(focusView(activity), ScrollView2D.class));
        final ViewGroup articleView = (ViewGroup) scrollView.getParent();
        // The loading splash screen, which takes taps, gives way to the page once its web overlay's page is loaded.
        loadPage(articleView);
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

        pinchOut(activity, x, y, 90);
        waitFor("the zoom of the pinch", () -> scrollView.getScalingFactor() > fitted * 1.2f);
        assertEquals("home/overlay-gallery", focusName(activity));
    }
}
