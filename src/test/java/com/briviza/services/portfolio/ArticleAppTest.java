package com.briviza.services.portfolio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.view.CollectionView;
import com.briviza.services.portfolio.model.ArticleScrollPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that open an article from its card on the first browse page ("Top Stories"), as a user does.
 */
public abstract class ArticleAppTest extends AppTest {

    /** Starts the app and taps the card showing the given text, scrolling the browse page down until it shows. */
    protected CollectionActivity openArticle(final String cardText) {
        final CollectionActivity activity = openMainScreen();
        final View browseView = activity.findViewById(R.id.browse_view);
        tap(activity, waitFor("the card '" + cardText + "'", () -> {
            final TextView card = findText(activity, cardText);
            if (card == null) {
                browseView.scrollBy(0, 100);
            }
            return card;
        }));
        waitFor("the article in focus", () -> focusName(activity) != null && !"top".equals(focusName(activity).split("/")[0]));
        return activity;
    }

    /** The index of the page in focus of the article in focus. */
    protected static int focusPage(CollectionActivity activity) {
        final ArticleScrollPosition position = (ArticleScrollPosition) activity.getFocusCollectionFragment()
                .getCollectionContext().getCollectionElementInFocus().getScrollPosition();
        return position != null ? position.getFocusIndex() : 0;
    }

    /** The view of the element on the collection view's current page. */
    protected static ViewGroup focusView(CollectionActivity activity) {
        final CollectionView collectionView = (CollectionView) activity.getFocusCollectionFragment().getView();
        for (int i = 0; i < collectionView.getChildCount(); i++) {
            final View child = collectionView.getChildAt(i);
            if (child instanceof ViewGroup && child.getLeft() == collectionView.getCurrentPage() * collectionView.getWidth()
                    && child.getWidth() == collectionView.getWidth()) {
                return (ViewGroup) child;
            }
        }
        return null;
    }

    /** The views of the given type under the root, in layout order. */
    protected static <T> List<T> findAll(View root, Class<T> type) {
        final List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    protected static <T> T find(View root, Class<T> type) {
        final List<T> found = findAll(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Waits while drawing the window as the display does: some views change only as they are drawn. */
    protected <T> T waitDrawing(Activity activity, String what, final Callable<T> condition) {
        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        return waitFor(what, () -> {
            decor.draw(new Canvas(bitmap));
            return condition.call();
        });
    }

    /** Waits for the web view under the root to be given its page, then reports the page loaded as the engine does. */
    protected WebView loadPage(final View root) {
        final WebView webView = waitFor("a web view with its page", () -> {
            final WebView view = find(root, WebView.class);
            return (view != null && shadowOf(view).getLastLoadedUrl() != null) ? view : null;
        });
        // A WebView loads nothing here: the engine's page-finished callback is made as the engine makes it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle(200);
        return webView;
    }
}
