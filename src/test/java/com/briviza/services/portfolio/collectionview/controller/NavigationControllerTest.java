/*
 * Each test calls NavigationController directly instead of through a page's link. It opens the
 * main screen, gets the controller from the focused fragment's collection context, passes a parsed
 * Uri to handleUri, then polls the focus name, the focused fragment and the started intents until
 * the expected move shows.
 */
package com.briviza.services.portfolio.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.InAppBrowserActivity;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links from content reach NavigationController.handleUri on the main screen (the top-level collection "top", which
 * pages through the views "home" and "more"): a navto link to a shown element scrolls to it, a goto link to another
 * view's article opens that view in a new collection fragment, an http link opens the in-app browser, and a navto
 * link without a collection name is ignored.
 */
public class NavigationControllerTest extends AppTest {

    /**
     * Reads through whichever fragment is focused at the time of the call, so a call made after a
     * goto reaches the new fragment's controller; it needs that fragment to have a collection
     * context already, or the chain throws a NullPointerException.
     */
    private static NavigationController navigation(CollectionActivity activity) {
        return activity.getFocusCollectionFragment().getCollectionContext().getNavigationController();
    }

    @Test
    public void navtoScrollsToAShownElementAndBackReturns() {
        final CollectionActivity activity = openMainScreen();
        final CollectionFragment fragment = activity.getFocusCollectionFragment();
        assertEquals("top/home", focusName(activity));

        navigation(activity).handleUri(null, Uri.parse("navto://collection/more"), true);
        waitFor("the focus on more", () -> "top/more".equals(focusName(activity)));
        // A navto within the same collection only moves the focus and keeps the fragment.
        assertSame(fragment, activity.getFocusCollectionFragment());
        final View collectionView = fragment.getView();
        // The test expects one page per view width, so "more", the second page, is in view at a
        // scrollX of one width; for example, a 480 pixel wide view must reach scrollX 480.
        waitFor("the page of more in view", () -> collectionView.getScrollX() == collectionView.getWidth());

        // A true result means the controller handled the back step itself and undid the navto.
        assertTrue(navigation(activity).handleBackNavigation());
        waitFor("the focus back on home", () -> "top/home".equals(focusName(activity)));
    }

    @Test
    public void gotoOpensTheArticleOfAnotherView() {
        final CollectionActivity activity = openMainScreen();
        final CollectionFragment fragment = activity.getFocusCollectionFragment();

        navigation(activity).handleUri(null, Uri.parse("goto://home/overlay-gallery"), true);
        // The fragment check shows that goto pushed a new fragment for "home" instead of moving
        // within "top".
        waitFor("the article in a new fragment", () -> activity.getFocusCollectionFragment() != fragment
                && "home/overlay-gallery".equals(focusName(activity)));
    }

    @Test
    public void httpLinkOpensTheInAppBrowserAndAMalformedNavtoIsIgnored() {
        final CollectionActivity activity = openMainScreen();
        final CollectionFragment fragment = activity.getFocusCollectionFragment();

        // A navto with the "collection" host but no name; the idle lets any queued navigation run
        // before the checks that nothing moved and no activity started.
        navigation(activity).handleUri(null, Uri.parse("navto://collection"), true);
        idle(500);
        assertSame(fragment, activity.getFocusCollectionFragment());
        assertEquals("top/home", focusName(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The link must come back unchanged as the browser intent's "url" extra.
        final String page = "http://127.0.0.1:" + SERVICES_PORT + "/privacy.html";
        navigation(activity).handleUri(null, Uri.parse(page), true);
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(page, browser.getStringExtra("url"));
    }
}
