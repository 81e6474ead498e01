package com.briviza.services.portfolio.collectionview.controller;

import android.view.View;
import android.view.ViewGroup;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.view.EntityView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

/**
 * The collection view keeps entity views only for the elements near the focus. The article "welcome" opens the view
 * "home", whose viewable elements are welcome, more, overlay-gallery and pdf-document; swiping moves the focus.
 */
public class CollectionViewControllerTest extends AppTest {

    /** The element indexes of the entity views in the focused collection view (each sits one page width along). */
    private static Set<Integer> loadedPages(CollectionActivity activity) {
        final ViewGroup collectionView = (ViewGroup) activity.getFocusCollectionFragment().getView();
        final Set<Integer> pages = new TreeSet<Integer>();
        for (int i = 0; i < collectionView.getChildCount(); i++) {
            final View child = collectionView.getChildAt(i);
            if (child instanceof EntityView) {
                pages.add(((ViewGroup.MarginLayoutParams) child.getLayoutParams()).leftMargin / collectionView.getWidth());
            }
        }
        return pages;
    }

    private void swipeTo(final CollectionActivity activity, boolean forward, final String name) {
        if (forward) {
            swipe(activity, 280, 300, 40, 300);
        } else {
            swipe(activity, 40, 300, 280, 300);
        }
        waitFor("the focus on " + name, () -> ("home/" + name).equals(focusName(activity)));
    }

    @Test
    public void neighboursOfTheFocusAreLoadedAndFarElementsUnloaded() {
        final CollectionActivity activity = launch().get();
        tap(activity, waitForText(activity, "Welcome to the Portfolio"));
        waitFor("the article", () -> "home/welcome".equals(focusName(activity)));
        waitFor("the window at welcome", () -> loadedPages(activity).equals(pages(0, 1, 2)));

        swipeTo(activity, true, "more");
        swipeTo(activity, true, "overlay-gallery");
        swipeTo(activity, true, "pdf-document");
        assertEquals(pages(1, 2, 3), loadedPages(activity));

        swipeTo(activity, false, "overlay-gallery");
        swipeTo(activity, false, "more");
        swipeTo(activity, false, "welcome");
        assertEquals(pages(0, 1, 2), loadedPages(activity));
    }

    private static Set<Integer> pages(Integer... indexes) {
        final List<Integer> list = Arrays.asList(indexes);
        return new TreeSet<Integer>(list);
    }
}
