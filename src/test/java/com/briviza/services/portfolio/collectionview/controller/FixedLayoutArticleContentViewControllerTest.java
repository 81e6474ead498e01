package com.briviza.services.portfolio.collectionview.controller;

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
 * with the full image faded in over it; swiping up moves to the next page, swiping sideways on to the next article.
 * (Its pinch and double-tap zoom are the subject of DpsGestureListenerTest.)
 */
public class FixedLayoutArticleContentViewControllerTest extends ArticleAppTest {

    private static int focusPage(CollectionActivity activity) {
        final ArticleScrollPosition position = (ArticleScrollPosition) activity.getFocusCollectionFragment()
                .getCollectionContext().getCollectionElementInFocus().getScrollPosition();
        return position != null ? position.getFocusIndex() : 0;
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
