package com.briviza.services.portfolio.collectionview.controller;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionFragment;
import com.briviza.services.portfolio.webview.NavigationHandler;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTML article "welcome" in the web engine: its scroll position is kept when the user leaves and comes back, a
 * named anchor reloads the page at the anchor, the page's bridge calls toggle the HUD and turn swipe navigation off
 * and on, and its navto: and goto: links navigate. A WebView runs no page here: the page's side is played from Java
 * at the points the engine calls (the page-finished callback, the link override, the bridge object).
 */
public class HtmlArticleContentViewControllerTest extends ArticleAppTest {

    @Test
    public void scrollPositionIsKeptWhenTheUserComesBack() {
        CollectionActivity activity = openArticle("Welcome to the Portfolio");
        final WebView first = loadPage(focusView(activity));
        first.scrollTo(0, 300);
        idle(200);

        activity.onBackPressed();
        waitFor("the browse page", () -> "top/home".equals(focusName(activity)));
        tap(activity, waitForText(activity, "Welcome to the Portfolio"));
        waitFor("the article", () -> "home/welcome".equals(focusName(activity)));
        final WebView second = loadPage(focusView(activity));
        assertNotSame(first, second);
        waitFor("the page scrolled back", () -> second.getScrollY() == 300);
    }

    @Test
    public void namedAnchorReloadsThePageAtTheAnchor() {
        CollectionActivity activity = openArticle("Welcome to the Portfolio");
        final WebView webView = loadPage(focusView(activity));

        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "navto://relative/current#photo"));
        waitFor("the page loaded at the anchor", () -> shadowOf(webView).getLastLoadedUrl().endsWith("/index.html#photo"));
    }

    /**
     * A swipe to the left as the web view gets it, with the page's report of its first move, unscrolled, to the bridge
     * object (what the page's event bridge script sends). A WebView takes no place in the layout here, so the touches
     * are handed to it as the window would hand them.
     */
    private void swipeOnPage(WebView webView) throws Exception {
        final long downTime = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 280, 300, 0));
        final Object events = shadowOf(webView).getJavascriptInterface("_adobedps_native_overlay");
        events.getClass().getMethod("jsEvent", String.class, int.class, int.class, int.class, int.class, boolean.class)
                .invoke(events, "touchmove", 0, 0, -30, 0, false);
        idle(50);
        for (int i = 1; i <= 8; i++) {
            webView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 10, MotionEvent.ACTION_MOVE, 280 - i * 30, 300, 0));
        }
        webView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 90, MotionEvent.ACTION_UP, 40, 300, 0));
        idle(500);
    }

    @Test
    public void bridgeCallsToggleTheHudAndSwipeNavigation() throws Exception {
        CollectionActivity activity = openArticle("Welcome to the Portfolio");
        final WebView webView = loadPage(focusView(activity));
        final NavigationHandler bridge = (NavigationHandler) shadowOf(webView).getJavascriptInterface("adobeDPSHTMLNative");
        final View appBar = activity.findViewById(R.id.app_bar_layout);
        waitFor("the HUD shown", appBar::isShown);

        bridge.toggleNavigationUI();
        waitFor("the HUD hidden", () -> appBar.getVisibility() == View.INVISIBLE);
        bridge.toggleNavigationUI();
        waitFor("the HUD shown again", appBar::isShown);

        bridge.setViewerNavigationEnabled(false);
        idle(200);
        assertEquals("adobeDPS.Gesture.navigationChangedSignal.dispatch(false);", shadowOf(webView).getLastEvaluatedJavascript());
        swipeOnPage(webView);
        assertEquals("home/welcome", focusName(activity));

        bridge.setViewerNavigationEnabled(true);
        swipeOnPage(webView);
        waitFor("the next article", () -> !"home/welcome".equals(focusName(activity)));
    }

    @Test
    public void navtoAndGotoLinksNavigate() {
        CollectionActivity activity = openArticle("Welcome to the Portfolio");
        final WebView webView = loadPage(focusView(activity));
        final CollectionFragment fragment = activity.getFocusCollectionFragment();

        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "navto://article/overlay-gallery"));
        waitFor("the navto target", () -> "home/overlay-gallery".equals(focusName(activity)));
        assertEquals(fragment, activity.getFocusCollectionFragment());

        // The welcome page stays loaded beside the focused article; its next link is followed too.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "goto://more/metered-feature"));
        waitFor("the goto target in its own view", () -> "more/metered-feature".equals(focusName(activity)));
    }
}
