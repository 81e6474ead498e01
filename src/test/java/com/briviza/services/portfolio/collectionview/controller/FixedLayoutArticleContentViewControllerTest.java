package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.content.AssetView;
import com.briviza.services.portfolio.content.CrossfadeView;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.overlays.OverlayGalleryAppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The fit-to-screen article "overlay-gallery" (two image pages stacked vertically): each page shows its thumbnail
 * with the full image faded in over it; swiping up moves to the next page, swiping sideways on to the next article;
 * a double tap zooms the page in and back, and two fingers spreading apart zoom it in.
 */
public class FixedLayoutArticleContentViewControllerTest extends OverlayGalleryAppTest {

    @Test
    public void doubleTapAndPinchZoomThePage() {
        openGallery();
        final CrossfadeView page = waitFor("the first page shown", () -> {
            final CrossfadeView view = find(_article, CrossfadeView.class);
            return view != null && view.isShown() ? view : null;
        });
        final int fitted = page.getWidth();
        assertEquals(_article.getWidth(), fitted);
        // A point of the page that no overlay takes.
        final float x = _article.getWidth() / 2f;
        final float y = 300;

        doubleTap(_activity, x, y);
        waitDrawing(_activity, "the page zoomed in", () -> page.getWidth() > fitted * 1.5f);
        doubleTap(_activity, x, y);
        waitDrawing(_activity, "the page back at the screen's width", () -> page.getWidth() == fitted);

        pinchOut(_activity, x, y, 80);
        waitDrawing(_activity, "the page zoomed by the pinch", () -> page.getWidth() > fitted * 1.2f);
        assertEquals("home/overlay-gallery", focusName(_activity));
        assertEquals(0, focusPage(_activity));
    }

    @Test
    public void pagesShowAndSwipesMoveThroughThemToTheNextArticle() {
        openGallery();
        assertEquals("home/overlay-gallery", focusName(_activity));

        // Page 1: the thumbnail below, the full image above it, faded in.
        final CrossfadeView page = waitFor("the first page shown", () -> {
            final CrossfadeView view = find(_article, CrossfadeView.class);
            return view != null && view.isShown() && view.getChildAt(1).getAlpha() == 1f ? view : null;
        });
        final AssetView thumbnail = (AssetView) page.getChildAt(0);
        final AssetView full = (AssetView) page.getChildAt(1);
        assertEquals(IContentLifecycle.ReadyState.FULL, thumbnail.getLifecycleDelegate().getReadyState());
        assertEquals(IContentLifecycle.ReadyState.FULL, full.getLifecycleDelegate().getReadyState());
        assertEquals(_article.getWidth(), page.getWidth());
        assertEquals(0, focusPage(_activity));

        swipe(_activity, 160, 400, 160, 120);
        // The scroll view settles on its page as it is drawn.
        waitDrawing(_activity, "the second page", () -> focusPage(_activity) == 1);
        assertEquals("home/overlay-gallery", focusName(_activity));

        swipe(_activity, 280, 300, 40, 300);
        waitFor("the next article", () -> "home/pdf-document".equals(focusName(_activity)));
        assertFalse(_article.getLeft() == focusView(_activity).getLeft());
        assertTrue(focusView(_activity).isShown());
    }
}
