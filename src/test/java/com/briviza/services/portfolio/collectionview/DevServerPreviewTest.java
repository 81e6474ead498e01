/*
 * Starts CollectionActivity from a launcher intent with a phonegapServer extra naming the local
 * services port. It then checks that the text "Preview Article" appears and that the first web
 * view in the window loads its page from that host and port, under /preview-article/.
 */
package com.briviza.services.portfolio.collectionview;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dev-server preview: CollectionActivity started with a phonegapServer extra reads the articles.json of that server
 * (the services replacement serves stubs/server/data/devserver) and opens its articles, each page loaded from the
 * server itself.
 */
public class DevServerPreviewTest extends AppTest {

    /**
     * Depth-first search in child order: it returns the view itself if it is a WebView, otherwise
     * the first match among its descendants, and null for a leaf or a group without one.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void previewShowsTheDevServersArticles() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(MainApplication.getAppContext(), CollectionActivity.class.getName());
        intent.putExtra("phonegapServer", "127.0.0.1:" + SERVICES_PORT);
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();

        waitForText(activity, "Preview Article");
        WebView page = waitFor("the article's web view", () -> findWebView(activity.getWindow().getDecorView()));
        waitFor("the article's page", () -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:" + SERVICES_PORT + "/preview-article/", shadowOf(page).getLastLoadedUrl());
    }
}
