/*
 * Drives an HTML article's links through its page's JavaScript bridge and checks where each one
 * lands. openWelcome taps the Welcome card and waits for a web view that carries the
 * "_adobedps_native_overlay" interface and has loaded a URL. welcomeRoot finds that article's
 * installed folder, and the tests build file URIs under it and pass them to openInNewWindow. The
 * app's next activity is read from the Robolectric shadow of the launching activity, so each test
 * launches that activity before calling the bridge.
 */
package com.briviza.services.portfolio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.webview.DpsWebViewJavascriptInterface;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links of an HTML article, opened as its page's window.open opens them (a WebView runs no script here, so the test
 * calls the page's bridge object, _adobedps_native_overlay.openInNewWindow, as the injected script does): a page goes
 * to the in-app browser with the article's shared resources, a file of another type to another app.
 */
public class InAppBrowserTest extends AppTest {

    /**
     * Path of the shared stylesheet in the server's sample data, resolved against the working
     * directory. The intercepted response must match these bytes exactly.
     */
    private static final String SHARED_STYLES = "stubs/server/data/5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/sharedResource/common-styles/styles.css";

    /**
     * Collects every WebView in the tree depth-first, each parent before its children, into found.
     * It returns that same list, so callers can pass a fresh ArrayList inline.
     */
    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Opens the Welcome article from its card; returns its page's bridge object. */
    private DpsWebViewJavascriptInterface openWelcome(CollectionActivity activity) {
        tap(activity, waitForText(activity, "Welcome to the Portfolio"));
        // The lambda returns null until some web view has both the bridge registered and a URL
        // loaded. Requiring the URL skips a web view that has the interface but no page yet. The
        // first match in tree order wins.
        return waitFor("the article page's bridge", () -> {
            for (WebView web : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
                Object bridge = shadowOf(web).getJavascriptInterface("_adobedps_native_overlay");
                if (bridge != null && shadowOf(web).getLastLoadedUrl() != null) {
                    return (DpsWebViewJavascriptInterface) bridge;
                }
            }
            return null;
        });
    }

    /**
     * Finds the article by name among all stored articles. If none is named "welcome" it throws
     * AssertionError, so the test fails here rather than later on a null folder.
     */
    private static File welcomeRoot() throws Exception {
        for (Article article : Article.getDao().queryForAll()) {
            if ("welcome".equals(article.getName())) {
                return article.getRoot();
            }
        }
        throw new AssertionError("No article welcome");
    }

    @Test
    public void pageOpensInTheInAppBrowserWithTheArticlesSharedResources() throws Exception {
        CollectionActivity activity = launch().get();
        DpsWebViewJavascriptInterface bridge = openWelcome(activity);
        File root = welcomeRoot();
        String page = Uri.fromFile(new File(root, "index.html")).toString();

        bridge.openInNewWindow(page);
        // getNextStartedActivity hands back the next intent the shadow recorded, and null until
        // the app has started one.
        Intent intent = waitFor("the in-app browser", () -> shadowOf(activity).getNextStartedActivity());
        assertEquals(InAppBrowserActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent but does not run the activity, so the test builds
        // InAppBrowserActivity from that intent and takes it through setup (create, start,
        // resume).
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
        WebView web = waitFor("the browser's web view", () -> webViews(browser.getWindow().getDecorView(), new ArrayList<>()).get(0));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // The page's stylesheet, ../common-styles/styles.css, is served from the installed shared resource.
        String styles = Uri.fromFile(new File(root.getParentFile(), "common-styles/styles.css")).toString();
        // The stylesheet URL is resolved one folder above the article root. Calling the client's
        // shouldInterceptRequest directly checks that the browser maps that path to the installed
        // shared resource. A null response would make the getData call below throw.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, styles);
        assertEquals(new String(Files.readAllBytes(new File(SHARED_STYLES).toPath()), StandardCharsets.UTF_8),
                IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void localImageOpensInAnotherAppThroughTheFileProvider() throws Exception {
        // An image viewer installed on the device.
        ComponentName viewer = new ComponentName("com.example.gallery", "com.example.gallery.ViewImage");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without this registration the package manager would find no activity to handle the image
        // intent.
        shadowOf(MainApplication.getAppContext().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(MainApplication.getAppContext().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        CollectionActivity activity = launch().get();
        DpsWebViewJavascriptInterface bridge = openWelcome(activity);
        File photo = new File(welcomeRoot(), "images/photo.png");

        bridge.openInNewWindow(Uri.fromFile(photo).toString());
        Intent intent = waitFor("the image viewer", () -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/png", intent.getType());
        // The read grant flag must be set, or the receiving app could not open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri content = intent.getData();
        assertEquals("content", content.getScheme());
        assertEquals("com.briviza.services.portfolio.provider", content.getAuthority());
        // The provider hands the other app the file itself.
        byte[] read = IOUtils.toByteArray(activity.getContentResolver().openInputStream(content));
        // Reading through the content resolver and comparing every byte proves the provider maps
        // the URI back to the original file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), read);
    }
}
