package com.briviza.services.portfolio.collectionview;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.InAppBrowserActivity;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.browseview.view.HtmlCardView;
import com.briviza.services.portfolio.webview.DpsSystemWebView;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browse pages of the sample publication from the launcher: the top-level view "top" pages through the views
 * "home" ("Top Stories", three elements a page) and "more" ("More to Read", which ends with a navto and a goto
 * banner). Cards are tapped, the pages scrolled and pulled with a finger.
 */
public class BrowsePageTest extends AppTest {

    private static final String PROJECT = "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71";

    /** Scrolls the page up with a finger until the text is wholly on screen below the app bar, and returns it. */
    private TextView scrollTo(final CollectionActivity activity, final String text) {
        final int top = activity.findViewById(R.id.app_bar_layout).getBottom();
        final int bottom = activity.getWindow().getDecorView().getHeight();
        return waitFor("'" + text + "' on screen", () -> {
            final TextView view = findText(activity, text);
            final int[] location = new int[2];
            if (view != null) {
                view.getLocationInWindow(location);
                if (location[1] >= top && location[1] + view.getHeight() <= bottom && location[0] >= 0) {
                    return view;
                }
            }
            swipe(activity, 160, 400, 160, 300);
            return null;
        });
    }

    @Test
    public void cardsShowTheirTemplatesFieldsAndTheEndLoadsTheNextPage() {
        final CollectionActivity activity = openMainScreen();
        final TextView title = waitForText(activity, "Welcome to the Portfolio");
        // The large template shows title, abstract and thumbnail; the small one the short title.
        waitForText(activity, "A short HTML article with a photo and shared styles.");
        waitForText(activity, "More");
        final ImageView thumbnail = (ImageView) ((View) title.getParent().getParent()).findViewById(R.id.card_thumbnail);
        waitFor("the article's thumbnail", () -> thumbnail.getDrawable() != null);
        assertNull(findText(activity, "PDF"));

        // The first page holds three elements; the second comes in as the finger reaches the end.
        scrollTo(activity, "PDF");
        waitForText(activity, "Overlays");
    }

    @Test
    public void tappingACardOpensItsArticleOrItsCollection() {
        final CollectionActivity activity = launch().get();
        final CollectionFragment main = activity.getFocusCollectionFragment();
        tap(activity, waitForText(activity, "Welcome to the Portfolio"));
        waitFor("the article", () -> activity.getFocusCollectionFragment() != main && "home/welcome".equals(focusName(activity)));

        activity.onBackPressed();
        waitFor("the main screen", () -> activity.getFocusCollectionFragment() == main);
        tap(activity, scrollTo(activity, "More"));
        waitFor("the nested browse page", () -> "home/more".equals(focusName(activity)));
        waitForText(activity, "More to Read");
        waitForText(activity, "Members' Report");
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void bannerTapsFollowTheirLinks() {
        final CollectionActivity activity = launch().get();
        final CollectionFragment main = activity.getFocusCollectionFragment();
        tap(activity, waitForText(activity, "Visit our website"));
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://www.example.com/", browser.getStringExtra("url"));

        // navto://collection/home from the view "more" pages back to "home" in place.
        swipe(activity, 280, 300, 40, 300);
        waitFor("the view more", () -> "top/more".equals(focusName(activity)));
        tap(activity, scrollTo(activity, "Back to Top Stories"));
        waitFor("the view home", () -> "top/home".equals(focusName(activity)));
        assertSame(main, activity.getFocusCollectionFragment());

        // goto://home/welcome opens the article of another view.
        swipe(activity, 280, 300, 40, 300);
        waitFor("the view more", () -> "top/more".equals(focusName(activity)));
        tap(activity, scrollTo(activity, "Read the welcome story"));
        waitFor("the article", () -> activity.getFocusCollectionFragment() != main && "home/welcome".equals(focusName(activity)));
    }

    @Test
    public void htmlCardShowsItsDownloadedPage() throws Exception {
        final CollectionActivity activity = openMainScreen();
        final ViewGroup browseView = activity.findViewById(R.id.browse_view);
        final HtmlCardView card = waitFor("the HTML card", () -> {
            for (int i = 0; i < browseView.getChildCount(); i++) {
                if (browseView.getChildAt(i) instanceof HtmlCardView) {
                    return (HtmlCardView) browseView.getChildAt(i);
                }
            }
            swipe(activity, 160, 400, 160, 300);
            return null;
        });

        final String page = waitFor("the banner's page in its web view", () -> {
            final View child = (card.getChildCount() > 0) ? card.getChildAt(0) : null;
            return (child instanceof DpsSystemWebView) ? shadowOf((DpsSystemWebView) child).getLastLoadedUrl() : null;
        });
        assertTrue(page, page.startsWith("file:") && page.endsWith("/index.html"));
        final String html = new String(Files.readAllBytes(new File(new URI(page)).toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Live banner: new stories every week"));
    }

    @Test
    public void pullToRefreshAndTheUpdatePillBringNewVersions() throws Exception {
        final File home = new File(serveDataCopy(), PROJECT + "/view/home.json");
        final String json = new String(Files.readAllBytes(home.toPath()), StandardCharsets.UTF_8);
        final CollectionActivity activity = openMainScreen();
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.browse_view).getParent();

        // Version 2 of "Top Stories" leads with the members' story, in the large card.
        Files.write(home.toPath(), json.replace("\"version\": \"1\"", "\"version\": \"2\"").replace("\"elements\": [",
                "\"elements\": [ { \"entityType\": \"article\", \"entityName\": \"members-only\", \"cardTemplate\": \"large\" },")
                .getBytes(StandardCharsets.UTF_8));
        swipe(activity, 160, 100, 160, 440);
        assertTrue(refresh.isRefreshing());
        // The layout calls its listener once its spinner has slid into place, which Robolectric does not animate.
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitForText(activity, "The Members' Report");
        waitFor("the spinner stopped", () -> !refresh.isRefreshing());
        assertNull(findText(activity, activity.getString(R.string.update_pill_text)));

        // Version 3 is only announced by the pill after a check (the Refresh item); tapping the pill applies it.
        Files.write(home.toPath(), json.replace("\"version\": \"1\"", "\"version\": \"3\"").replace("\"Top Stories\"", "\"Newest Stories\"")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh_button, 0));
        final TextView pill = waitForText(activity, activity.getString(R.string.update_pill_text));
        assertNotNull(findText(activity, "The Members' Report"));
        tap(activity, pill);
        waitForText(activity, "Newest Stories");
        waitFor("the members' story gone", () -> findText(activity, "The Members' Report") == null);
        waitForText(activity, "Visit our website");
    }
}
