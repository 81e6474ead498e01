package com.briviza.services.portfolio.collectionview;

import android.view.View;
import android.widget.ImageView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.R;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The app starts as a device starts it: the Application from the manifest, then CollectionActivity from a
 * MAIN/LAUNCHER intent, which loads the top-level collection from the services replacement and shows its first
 * browse page. Running this test is also how the README starts the app: it leaves target/screen.png and the texts
 * shown in target/screen.txt.
 */
public class LauncherStartTest extends AppTest {

    @Test
    public void launcherShowsTheSampleCards() throws IOException {
        CollectionActivity activity = launch().get();

        waitForText(activity, "Welcome to the Portfolio");
        waitForText(activity, "Visit our website");
        waitFor("the first card's thumbnail", () -> ((ImageView) activity.findViewById(R.id.card_thumbnail)).getDrawable() != null);
        screenshot(activity, "screen");
        List<String> texts = shownTexts(activity);
        Files.write(new File("target", "screen.txt").toPath(), String.join("\n", texts).getBytes(StandardCharsets.UTF_8));
        assertTrue(texts.toString(), texts.contains("Top Stories"));
    }

    @Test
    public void withoutServicesTheSplashOffersRetry() {
        _server.stop();
        CollectionActivity activity = launch().get();

        final View retry = waitFor("the retry button", () -> {
            View button = activity.findViewById(R.id.splash_screen_retry_button);
            return button != null && button.isShown() ? button : null;
        });
        waitForText(activity, activity.getString(R.string.download_failed));

        _server = new server.ServicesServer(new File(server.ServicesServer.DEFAULT_DATA_FOLDER));
        try {
            _server.start(SERVICES_PORT);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        tap(activity, retry);
        waitForText(activity, "Welcome to the Portfolio");
    }
}
