package com.briviza.services.portfolio.collectionview.controller;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.content.AssetView;
import com.briviza.services.portfolio.content.CrossfadeView;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.model.ArticleScrollPosition;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The fit-to-screen article "overlay-gallery" (two image pages stacked vertically): each page shows its thumbnail
 * with the full image faded in over it; swiping up moves to the next page, swiping sideways on to the next article;
 * a double tap zooms the page in and back, and two fingers spreading apart zoom it in.
 */
public class FixedLayoutArticleContentViewControllerTest extends ArticleAppTest {

    private static int focusPage(CollectionActivity activity) {
        final ArticleScrollPosition position = (ArticleScrollPosition) activity.getFocusCollectionFragment()
                .getCollectionContext().getCollectionElementInFocus().getScrollPosition();
        return position != null ? position.getFocusIndex() : 0;
    }

    private void doubleTap(CollectionActivity activity, float x, float y) {
        final long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, new float[] { x, y });
        touch(activity, t, t + 50, MotionEvent.ACTION_UP, new float[] { x, y });
        touch(activity, t + 150, t + 150, MotionEvent.ACTION_DOWN, new float[] { x, y });
        touch(activity, t + 150, t + 200, MotionEvent.ACTION_UP, new float[] { x, y });
        idle(500);
    }

    /** Two fingers on either side of the point spread from 160 to 280 pixels apart. */
    private void pinchOut(CollectionActivity activity, float x, float y) {
        final long t = SystemClock.uptimeMillis();
        final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(activity, t, t, MotionEvent.ACTION_DOWN, new float[] { x - 80, y });
        touch(activity, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, new float[] { x - 80, y }, new float[] { x + 80, y });
        for (int i = 1; i <= 6; i++) {
            touch(activity, t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, new float[] { x - 80 - i * 10, y }, new float[] { x + 80 + i * 10, y });
        }
        touch(activity, t, t + 150, MotionEvent.ACTION_POINTER_UP | second, new float[] { x - 140, y }, new float[] { x + 140, y });
        touch(activity, t, t + 160, MotionEvent.ACTION_UP, new float[] { x - 140, y });
        idle(500);
    }

    @Test
    public void doubleTapAndPinchZoomThePage() {
        final CollectionActivity activity = openArticle("Overlays");
        final ViewGroup article = focusView(activity);
        final SplashScreenView splash = find(article, SplashScreenView.class);
        loadPage(article);
        waitFor("the splash hidden", () -> !splash.isShown());
        final CrossfadeView page = waitFor("the first page shown", () -> {
            final CrossfadeView view = find(article, CrossfadeView.class);
            return view != null && view.isShown() ? view : null;
        });
        final int fitted = page.getWidth();
        assertEquals(article.getWidth(), fitted);
        // A point of the page that no overlay takes.
        final float x = article.getWidth() / 2f;
        final float y = 300;

        doubleTap(activity, x, y);
        waitDrawing(activity, "the page zoomed in", () -> page.getWidth() > fitted * 1.5f);
        doubleTap(activity, x, y);
        waitDrawing(activity, "the page back at the screen's width", () -> page.getWidth() == fitted);

        pinchOut(activity, x, y);
        waitDrawing(activity, "the page zoomed by the pinch", () -> page.getWidth() > fitted * 1.2f);
        assertEquals("home/overlay-gallery", focusName(activity));
        assertEquals(0, focusPage(activity));
    }

    @Test
    public void pagesShowAndSwipesMoveThroughThemToTheNextArticle() {
        final CollectionActivity activity = openArticle("Overlays");
        assertEquals("home/overlay-gallery", focusName(activity));
        final ViewGroup article = focusView(activity);
        final SplashScreenView splash = find(article, SplashScreenView.class);
        // The first page waits for all of its overlays, its web overlay too.
        loadPage(article);
        waitFor("the splash hidden", () -> !splash.isShown());

        // Page 1: the thumbnail below, the full image above it, faded in.
        final CrossfadeView page = waitFor("the first page shown", () -> {
            final CrossfadeView view = find(article, CrossfadeView.class);
            return view != null && view.isShown() && view.getChildAt(1).getAlpha() == 1f ? view : null;
        });
        final AssetView thumbnail = (AssetView) page.getChildAt(0);
        final AssetView full = (AssetView) page.getChildAt(1);
        assertEquals(IContentLifecycle.ReadyState.FULL, thumbnail.getLifecycleDelegate().getReadyState());
        assertEquals(IContentLifecycle.ReadyState.FULL, full.getLifecycleDelegate().getReadyState());
        assertEquals(article.getWidth(), page.getWidth());
        assertEquals(0, focusPage(activity));

        swipe(activity, 160, 400, 160, 120);
        // The scroll view settles on its page as it is drawn.
        waitDrawing(activity, "the second page", () -> focusPage(activity) == 1);
        assertEquals("home/overlay-gallery", focusName(activity));

        swipe(activity, 280, 300, 40, 300);
        waitFor("the next article", () -> "home/pdf-document".equals(focusName(activity)));
        assertFalse(article.getLeft() == focusView(activity).getLeft());
        assertTrue(focusView(activity).isShown());
    }
}
