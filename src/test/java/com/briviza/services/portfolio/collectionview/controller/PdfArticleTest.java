package com.briviza.services.portfolio.collectionview.controller;

import android.view.View;
import android.view.ViewGroup;

import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.browseview.view.ImageCardView;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.content.CrossfadeView;
import com.briviza.services.portfolio.content.PdfAssetView;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;

import org.junit.Test;

import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The PDF article "pdf-document" (two 612x792 pages, not fit to screen): its pages show one below the other at the
 * view's width through the renderer stand-in, and the link on the first page, which points at the second, moves
 * the article there.
 */
public class PdfArticleTest extends ArticleAppTest {

    @Test
    public void pagesShowAtTheViewsWidthAndALinkMovesToItsPage() {
        final CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        final View browseView = activity.findViewById(R.id.browse_view);
        // The card's title lies below the screen's edge at the end of the page: the card itself is tapped.
        tap(activity, waitFor("the PDF card", () -> {
            View card = findText(activity, "PDF");
            if (card == null) {
                browseView.scrollBy(0, 100);
            }
            while (card != null && !(card instanceof ImageCardView)) {
                card = (View) card.getParent();
            }
            return card;
        }));
        waitFor("the PDF article", () -> "home/pdf-document".equals(focusName(activity)));
        final ViewGroup article = focusView(activity);
        final SplashScreenView splash = find(article, SplashScreenView.class);
        waitFor("the splash hidden", () -> !splash.isShown());

        final List<CrossfadeView> pages = waitFor("both pages shown", () -> {
            final List<CrossfadeView> views = findAll(article, CrossfadeView.class);
            for (CrossfadeView view : views) {
                final PdfAssetView page = find(view, PdfAssetView.class);
                if (!view.isShown() || page.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    return null;
                }
            }
            return views.size() == 2 ? views : null;
        });
        pages.sort(Comparator.comparingInt(View::getTop));
        for (CrossfadeView page : pages) {
            assertEquals(article.getWidth(), page.getWidth());
            assertEquals(Math.round(article.getWidth() * 792f / 612f), page.getHeight(), 1);
        }
        assertEquals(pages.get(0).getBottom(), pages.get(1).getTop());
        assertEquals(0, focusPage(activity));

        // The link covers the coloured block in the middle of the first page.
        tap(activity, pages.get(0));
        waitFor("the linked page", () -> focusPage(activity) == 1);
        final int[] location = new int[2];
        pages.get(1).getLocationInWindow(location);
        assertTrue(location[1] < article.getHeight() / 2);
    }
}
