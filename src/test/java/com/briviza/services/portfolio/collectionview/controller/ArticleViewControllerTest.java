/*
 * Robolectric article tests on ArticleAppTest, which serves the sample data from a local
 * ServicesServer. The first test opens the welcome article and follows the splash, the page load
 * and a shared resource served through the WebViewClient. Downloaded files are compared byte for
 * byte with the sample folder. The second test stops the server to force a failed download, then
 * starts a new one and retries from the splash.
 */
package com.briviza.services.portfolio.collectionview.controller;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;

import server.ServicesServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An article opened from its card is downloaded and parsed (manifest, shared resources, files) while its splash
 * screen shows the download, then shown; a failed download leaves the splash with its message and a retry button.
 */
public class ArticleViewControllerTest extends ArticleAppTest {

    /**
     * The sample project's folder on the server side; downloaded files are compared with the files
     * under it.
     */
    private static final File SAMPLE = new File(ServicesServer.DEFAULT_DATA_FOLDER, "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71");

    @Test
    public void articleIsDownloadedAndParsedBehindItsSplash() throws IOException {
        final CollectionActivity activity = openArticle("Welcome to the Portfolio");
        final View article = focusView(activity);
        final SplashScreenView splash = find(article, SplashScreenView.class);
        assertTrue(splash.isShown());
        // The progress text is polled with drawing, so the splash's views update while the
        // download runs.
        waitDrawing(activity, "the download's progress", () -> findText(activity, activity.getString(R.string.downloading)));

        final WebView webView = loadPage(article);
        final String page = shadowOf(webView).getLastLoadedUrl();
        // The page is loaded from a file URI, so the downloaded index.html can be read straight
        // from disk.
        final File index = new File(URI.create(page));
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "article/welcome/index.html").toPath()), Files.readAllBytes(index.toPath()));
        assertTrue(new File(index.getParentFile(), "images/photo.png").isFile());
        // The page reaches the shared resource "common-styles" beside its folder, served from its own download.
        final WebResourceResponse styles = webView.getWebViewClient().shouldInterceptRequest(webView,
                Uri.fromFile(new File(index.getParentFile().getParentFile(), "common-styles/styles.css")).toString());
        assertNotNull(styles);
        // Try-with-resources closes the served stream even when the assertion fails.
        try (InputStream served = styles.getData()) {
            assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "sharedResource/common-styles/styles.css").toPath()), IOUtils.toByteArray(served));
        }
        waitFor("the splash hidden", () -> !splash.isShown());
        assertTrue(webView.isShown());
    }

    @Test
    public void failedDownloadOffersRetry() throws IOException {
        final CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        // The server is stopped only after the home page has loaded, so only the article's
        // download fails.
        _server.stop();
        tap(activity, findText(activity, "Welcome to the Portfolio"));

        final View retry = waitFor("the retry button", () -> {
            // Looked up inside the focused view, and accepted only once it is shown.
            final View button = focusView(activity).findViewById(R.id.splash_screen_retry_button);
            return button != null && button.isShown() ? button : null;
        });
        waitForText(activity, activity.getString(R.string.download_failed));
        // The downloading text must be gone, so the failure message is not shown together with
        // progress.
        assertFalse(shownTexts(activity).contains(activity.getString(R.string.downloading)));

        // A new server over the default data folder, on the same port the app requests.
        _server = new ServicesServer(new File(ServicesServer.DEFAULT_DATA_FOLDER));
        _server.start(SERVICES_PORT);
        tap(activity, retry);
        // The retry must download and show the page on its own, with the focus still on the
        // welcome article.
        final WebView webView = loadPage(focusView(activity));
        assertTrue(new File(URI.create(shadowOf(webView).getLastLoadedUrl())).isFile());
        assertEquals("home/welcome", focusName(activity));
    }
}
