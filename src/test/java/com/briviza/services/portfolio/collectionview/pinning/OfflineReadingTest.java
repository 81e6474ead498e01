/*
 * Drives the app end to end against the local services server to check offline reading. Each test
 * grants the offline product, launches CollectionActivity and reaches the offline collection
 * through the drawer, then taps the pin button. It then waits on the PinView's content description
 * ("pin in progress", "pinned", "error pinning", "unpinned"), which is how pin state is observed.
 * Because Robolectric does not run started services, deliverServiceIntents does the system's part:
 * it feeds queued intents to one PinNotificationService controller kept in _service. recordWheel
 * and holdOnceInProgress must be installed before the tap so that no early progress update or
 * in-progress change is missed.
 */
package com.briviza.services.portfolio.collectionview.pinning;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.net.ConnectivityManagerCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.view.ProgressWheel;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.library.settings.SettingsActivity;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.utils.DatabaseUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.ServicesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offline reading: the HUD's pin button downloads a collection (the sample data's "Offline Reading", a card of
 * "More to Read", which allows downloading and is sold under its own product), the pinned copy reads without the
 * services, the pin dialog unpins or retries, and the disk-cache purge spares pinned content.
 */
public class OfflineReadingTest extends ArticleAppTest {

    /**
     * The product each test grants on the server before launching the app.
     */
    private static final String OFFLINE_PRODUCT = "com.briviza.portfolio.offline";
    /**
     * A long, so products such as 600 * MIB (629,145,600 bytes) are computed in long arithmetic.
     */
    private static final long MIB = 1024 * 1024;

    /**
     * Null at the start of each test, because JUnit builds a new instance per test. The first
     * PinNotificationService intent creates it, and every later intent in the same test goes to
     * that same service.
     */
    private ServiceController<PinNotificationService> _service;

    /**
     * Holds the pin in progress long enough to see the indeterminate ongoing notification, then
     * releases it. It checks completion through the wheel, the service stopping itself and the
     * completion notification. It then checks the files on disk and that both the notification and
     * an article round trip return to the collection.
     */
    @Test
    public void pinButtonDownloadsTheCollectionWithItsProgressAndNotifications() throws Exception {
        _server.grantEntitlement(OFFLINE_PRODUCT);
        CollectionActivity activity = launch().get();
        PinView pinView = openOfflineCollection(activity);
        FilteredCollection offline = offlineCollection(activity);
        List<Float> wheel = recordWheel(pinView);
        // Installed before the tap. The pin's worker thread then blocks as soon as it marks the
        // collection in progress, until release.countDown() below.
        CountDownLatch release = holdOnceInProgress(offline);

        tap(activity, pinView.findViewById(R.id.pin_circle_button));
        waitFor("the downloading icon", () -> "pin in progress".contentEquals(pinView.getContentDescription()));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each poll first hands pending service starts to the service, since the notification only
        // appears after the service has run a start command.
        Notification progress = waitFor("the progress notification", () -> {
            deliverServiceIntents();
            return shadowOf(notifications).getNotification(111);
        });
        assertEquals("Offline Reading", progress.extras.getString(Notification.EXTRA_TITLE));
        // The flag and the indeterminate extra are checked while the pin is still held in
        // progress.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(progress.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        // Lets the blocked pin thread carry on to completion.
        release.countDown();
        waitFor("the pinned icon", () -> "pinned".contentEquals(pinView.getContentDescription()));
        // The last value the wheel received is full progress, 1.
        assertEquals(1f, wheel.get(wheel.size() - 1), 0f);
        // The remaining start intents are delivered so the service can finish its work and stop
        // itself.
        deliverServiceIntents();
        assertTrue(shadowOf(_service.get()).isStoppedBySelf());
        // The completion notification has its own id, derived from the collection's entity id,
        // unlike the fixed 111 of the progress notification.
        Notification done = shadowOf(notifications).getNotification(offline.getEntityId().hashCode());
        assertEquals(activity.getString(R.string.pin_notification_download_complete), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The article with its files, the HTML banner and the cards' thumbnails are on the device.
        DatabaseUtils database = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class);
        Article welcome = database.getLatestArticleByName("welcome");
        assertTrue(welcome.isInstalled());
        assertTrue(new File(welcome.getRoot(), "images/photo.png").isFile());
        DynamicBanner banner = database.getLatestDynamicBannerByName("live-banner");
        assertTrue(banner.isInstalled());
        assertTrue(new File(banner.getRoot(), "index.html").isFile());
        File thumbnails = new File(activity.getExternalFilesDir(null), offline.getLocalStorageId());
        // Exactly three entries are expected in the collection's local storage folder.
        assertEquals(3, thumbnails.list().length);

        // Tapping the notification from elsewhere brings the collection back.
        activity.onBackPressed();
        // The focus has left the collection before the notification is used, so the next wait
        // proves that the notification brought it back.
        waitFor("More to Read", () -> !focusName(activity).endsWith("/offline"));
        done.contentIntent.send();
        // Sending the content intent may queue a PinNotificationService start, which is run here
        // before waiting on the focus.
        deliverServiceIntents();
        waitFor("the collection from the notification", () -> focusName(activity).endsWith("/offline"));

        // Back from one of its articles, the collection shows its pin button again.
        tap(activity, waitDrawing(activity, "the card 'Welcome'", () -> findText(activity, "Welcome")));
        waitFor("the article", () -> focusName(activity).endsWith("/welcome"));
        activity.onBackPressed();
        final MenuItem pinItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.pin_button);
        // Both the menu item's visibility and its action view being shown are required, so a
        // hidden or detached pin view would not pass.
        waitFor("the pin button back", () -> focusName(activity).endsWith("/offline") && pinItem.isVisible() && pinItem.getActionView().isShown());
    }

    /**
     * Pins, then stops the server. Reopening the article must then load index.html from the
     * installed article folder.
     */
    @Test
    public void pinnedCollectionReadsWithTheServicesStopped() throws Exception {
        _server.grantEntitlement(OFFLINE_PRODUCT);
        CollectionActivity activity = launch().get();
        PinView pinView = openOfflineCollection(activity);
        tap(activity, pinView.findViewById(R.id.pin_circle_button));
        waitFor("the pinned icon", () -> "pinned".contentEquals(pinView.getContentDescription()));
        // From here on, any content the test reads must come from the device.
        _server.stop();

        activity.onBackPressed();
        tap(activity, waitForText(activity, "Offline"));
        tap(activity, waitForText(activity, "Welcome"));
        waitFor("the article", () -> focusName(activity).endsWith("/welcome"));
        WebView page = loadPage(focusView(activity));
        // File(URI) accepts only file: URIs, so this line also requires that the WebView last
        // loaded a local file.
        File index = new File(URI.create(shadowOf(page).getLastLoadedUrl()));
        Article welcome = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class).getLatestArticleByName("welcome");
        assertEquals(new File(welcome.getRoot(), "index.html"), index);
        assertTrue(index.isFile());
    }

    /**
     * Edits a private copy of the served data so the offline collection has a background image,
     * then checks that pinning stores it.
     */
    @Test
    public void pinnedCollectionKeepsItsBackgroundImage() throws Exception {
        // Edits go to the copy that serveDataCopy returns, in the folder named by the configured
        // project id.
        File project = new File(serveDataCopy(), MainApplication.getApplication().getApplicationGraph().get(SettingsService.class).getProjectId());
        File layout = new File(project, "layout/grid.json");
        // A plain text replace: if the JSON does not contain exactly this text, nothing changes
        // and the background stays off.
        Files.write(layout.toPath(), new String(Files.readAllBytes(layout.toPath()), StandardCharsets.UTF_8)
                .replace("\"useBackgroundImage\": false", "\"useBackgroundImage\": true").getBytes(StandardCharsets.UTF_8));
        File view = new File(project, "view/offline.json");
        Files.write(view.toPath(), new String(Files.readAllBytes(view.toPath()), StandardCharsets.UTF_8)
                .replace("\"_links\": {", "\"_links\": { \"background\": { \"href\": \"background.png\" },").getBytes(StandardCharsets.UTF_8));
        // The article photo's bytes are reused as the background, so the stored copy can be
        // recognised by content alone.
        byte[] background = Files.readAllBytes(new File(project, "article/welcome/images/photo.png").toPath());
        Files.write(new File(project, "view/offline/background.png").toPath(), background);
        _server.grantEntitlement(OFFLINE_PRODUCT);
        CollectionActivity activity = launch().get();
        PinView pinView = openOfflineCollection(activity);
        FilteredCollection offline = offlineCollection(activity);
        tap(activity, pinView.findViewById(R.id.pin_circle_button));
        waitFor("the pinned icon", () -> "pinned".contentEquals(pinView.getContentDescription()));

        boolean kept = false;
        // Whatever name it is stored under, any regular file byte-for-byte equal to the background
        // counts.
        for (File file : new File(activity.getExternalFilesDir(null), offline.getLocalStorageId()).listFiles()) {
            kept |= file.isFile() && Arrays.equals(background, Files.readAllBytes(file.toPath()));
        }
        assertTrue(kept);
    }

    /**
     * Pinning with the server stopped gives the error state. Tapping again offers a retry, which
     * succeeds once a fresh server is up. Tapping the pinned button then offers an unpin dialog
     * that resets the pin state.
     */
    @Test
    public void failedPinOffersRetryAndThePinDialogUnpins() throws Exception {
        _server.grantEntitlement(OFFLINE_PRODUCT);
        CollectionActivity activity = launch().get();
        PinView pinView = openOfflineCollection(activity);
        FilteredCollection offline = offlineCollection(activity);
        _server.stop();
        tap(activity, pinView.findViewById(R.id.pin_circle_button));
        waitFor("the error icon", () -> "error pinning".contentEquals(pinView.getContentDescription()));

        // A new server instance on the same port. Its entitlement is granted again below, so the
        // retry succeeds.
        _server = new ServicesServer(new File(ServicesServer.DEFAULT_DATA_FOLDER));
        _server.start(SERVICES_PORT);
        _server.grantEntitlement(OFFLINE_PRODUCT);
        tap(activity, pinView.findViewById(R.id.pin_circle_button));
        // In the error state the pin button opens a dialog instead of pinning; its positive button
        // retries.
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the pinned icon", () -> "pinned".contentEquals(pinView.getContentDescription()));

        tap(activity, pinView.findViewById(R.id.pin_circle_button));
        AlertDialog unpin = (AlertDialog) ShadowDialog.getLatestDialog();
        // The unpin dialog's message names the collection by its title.
        assertEquals("Remove Offline Reading from this device?", ((TextView) unpin.findViewById(android.R.id.message)).getText().toString());
        unpin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the unpinned icon", () -> "unpinned".contentEquals(pinView.getContentDescription()));
        assertTrue(offline.isPinStateSet(FilteredCollection.PinState.NONE));
    }

    /**
     * Worked numbers: 500 MiB in the metered article plus 600 MiB in the gallery is 1100 MiB,
     * above the 1024 MiB threshold. Removing the 500 MiB article frees more than the 256 MiB purge
     * amount. The metered article, from "More to Read", is the least recently used. "welcome" is
     * pinned and the gallery has just been opened, so both must stay.
     */
    @Test
    public void purgeAboveTheThresholdRemovesLeastRecentlyUsedContentAndKeepsPinnedContent() throws Exception {
        // CachePurgeThreshold is 1 GiB and CachePurgeAmount 256 MiB: two articles given large (sparse) files cross it.
        _server.grantEntitlement(OFFLINE_PRODUCT);
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        openDrawerItem(activity, "More");
        DatabaseUtils database = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class);
        // Polls until the database has a record for the article, which the "More" page creates.
        Article metered = waitFor("the metered article", () -> database.getLatestArticleByName("metered-feature"));
        // The padding is written into the article folder before it downloads. It is written there
        // so that its size counts toward the cache.
        addFile(metered.getRoot(), 500 * MIB);
        // Opening the collection downloads the other articles of "More to Read" too.
        PinView pinView = openOfflineCollectionHere(activity);
        tap(activity, pinView.findViewById(R.id.pin_circle_button));
        waitFor("the pinned icon", () -> "pinned".contentEquals(pinView.getContentDescription()));
        // The metered article must be installed first, so the later purge has installed content to
        // remove.
        waitFor("the metered article downloaded", metered::isInstalled);
        Article welcome = database.getLatestArticleByName("welcome");

        activity.onBackPressed();
        waitFor("More to Read", () -> !focusName(activity).endsWith("/offline"));
        openDrawerItem(activity, "Home");
        // The card is found, scrolling if needed, before the gallery's record is read, so that the
        // record exists.
        TextView galleryCard = findCard(activity, "Overlays");
        Article gallery = database.getLatestArticleByName("overlay-gallery");
        addFile(gallery.getRoot(), 600 * MIB);
        // Opening the gallery is the step expected to start the purge.
        tap(activity, galleryCard);

        waitFor("the least recently used article purged", () -> !metered.getRoot().exists() && !metered.isInstalled());
        // The opened gallery may still be downloading when the purge ends.
        waitFor("the gallery downloaded", gallery::isInstalled);
        // The gallery's padding survives, so the purge stopped after removing the metered article.
        assertTrue(new File(gallery.getRoot(), "padding").isFile());
        assertTrue(welcome.isInstalled());
        assertTrue(new File(welcome.getRoot(), "images/photo.png").isFile());
    }

    /**
     * Sets a metered mobile network. The Settings screen must not list the metered-download
     * preference, and pinning must still download.
     */
    @Test
    public void onAMeteredNetworkTheSettingsOfferNoChoiceAndPinsDownload() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        // Checks that the shadowed network really reads as metered, so that the rest of the test
        // runs under that condition.
        assertTrue(ConnectivityManagerCompat.isActiveNetworkMetered(connectivity));
        _server.grantEntitlement(OFFLINE_PRODUCT);
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");

        // SettingsFragment always removes the "Download on mobile networks" preference: downloads are not limited.
        openDrawerItem(activity, "Settings");
        // Robolectric records the started activity without running it, so SettingsActivity is
        // built from the recorded intent.
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // Waits for a preference known to be shown. Without it, the absence check below could pass
        // only because nothing had been drawn yet.
        waitFor("the settings", () -> findText(settings, activity.getString(R.string.settings_track_usage)));
        assertFalse(shownTexts(settings).contains(activity.getString(R.string.settings_metered_download)));
        settings.finish();

        PinView pinView = openOfflineCollection(activity);
        tap(activity, pinView.findViewById(R.id.pin_circle_button));
        waitFor("the pinned icon", () -> "pinned".contentEquals(pinView.getContentDescription()));
        assertTrue(MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class).getLatestArticleByName("welcome").isInstalled());
    }

    /**
     * Starts on EDGE, switches to LTE while the collection is open, then checks that pinning still
     * completes.
     */
    @Test
    public void aSlowMobileNetworkTurningFastResizesTheDownloadsAndPinsDownload() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        _server.grantEntitlement(OFFLINE_PRODUCT);
        CollectionActivity activity = launch().get();
        PinView pinView = openOfflineCollection(activity);

        // The downloads' pool, made for EDGE (4 threads), grows to 16 when the network turns to LTE.
        MainApplication.getApplication().getApplicationGraph().get(DpsDownloadManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // The shadow only changes what ConnectivityManager reports. This broadcast is what informs
        // receivers of the change.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        tap(activity, pinView.findViewById(R.id.pin_circle_button));
        waitFor("the pinned icon", () -> "pinned".contentEquals(pinView.getContentDescription()));
    }

    /** Opens "More" from the drawer, taps the "Offline" card there, and returns the HUD's pin button once it shows. */
    private PinView openOfflineCollection(CollectionActivity activity) {
        waitForText(activity, "Welcome to the Portfolio");
        openDrawerItem(activity, "More");
        return openOfflineCollectionHere(activity);
    }

    /**
     * Expects the "Offline" card to be reachable on the current page. It returns the pin button's
     * action view, which is a PinView.
     */
    private PinView openOfflineCollectionHere(CollectionActivity activity) {
        // The collection view loads the pages beside the one in focus as it is drawn.
        tap(activity, waitDrawing(activity, "the card 'Offline'", () -> findText(activity, "Offline")));
        final MenuItem pinItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.pin_button);
        waitFor("the pin button", () -> pinItem.isVisible() && pinItem.getActionView().isShown());
        // The cast holds only because the pin menu item's action view is a PinView.
        return (PinView) pinItem.getActionView();
    }

    /**
     * Only valid while the offline collection is in focus; any other focused element fails the
     * cast.
     */
    private static FilteredCollection offlineCollection(CollectionActivity activity) {
        return (FilteredCollection) activity.getFocusCollectionFragment().getCollectionContext().getCollectionElementInFocus().getContentElement();
    }

    /** Opens the drawer and taps its item; the drawer closes as it is drawn. */
    private void openDrawerItem(CollectionActivity activity, String item) {
        // The drawer is opened without animation. Only its own subtree is searched, so the same
        // text elsewhere on screen is not matched.
        final View drawer = activity.findViewById(R.id.drawer);
        ((DrawerLayout) drawer.getParent()).openDrawer(GravityCompat.START, false);
        tap(activity, waitFor("the drawer's " + item, () -> findTextIn(drawer, item)));
        // Draws for one second so the drawer's closing animation runs before the next step.
        drawIdle(activity, 1000);
    }

    /** The card showing the text on the browse page, scrolling down until the text is on the screen. */
    private TextView findCard(CollectionActivity activity, String text) {
        // Polled by waitFor. Each miss scrolls the browse view 100 pixels and returns null, so the
        // next poll retries.
        final View browseView = activity.findViewById(R.id.browse_view);
        return waitFor("the card '" + text + "'", () -> {
            TextView card = findText(activity, text);
            int[] cardLocation = new int[2];
            int[] pageLocation = new int[2];
            if (card != null) {
                card.getLocationInWindow(cardLocation);
                browseView.getLocationInWindow(pageLocation);
            }
            // Only the card's top edge is compared with the bottom of the browse view. For
            // example, with the view at y 0 and height 800, a card at 850 causes a scroll, while a
            // card at 700 is returned even if partly cut off.
            if (card == null || cardLocation[1] >= pageLocation[1] + browseView.getHeight()) {
                browseView.scrollBy(0, 100);
                return null;
            }
            return card;
        });
    }

    /** Adds a file of the given length (sparse: it takes no room) to the folder. */
    private static void addFile(File folder, long length) throws Exception {
        assertTrue(folder.isDirectory() || folder.mkdirs());
        // The file is always named "padding". A second call on the same folder resets its length
        // instead of adding another file.
        try (RandomAccessFile file = new RandomAccessFile(new File(folder, "padding"), "rw")) {
            // setLength extends the file without writing data, which makes the file sparse.
            file.setLength(length);
        }
    }

    /** The progress values the pin button's wheel shows. */
    private static List<Float> recordWheel(PinView pinView) {
        // Collects every progress update in the order the wheel reports them.
        final List<Float> values = new ArrayList<Float>();
        ((ProgressWheel) pinView.findViewById(R.id.pin_progress_wheel)).setCallback(new ProgressWheel.ProgressCallback() {
            @Override
            public void onProgressUpdate(float progress) {
                values.add(progress);
            }

            @Override
            public void onStartedDrawingDeterminateProgress() {
            }
        });
        return values;
    }

    /**
     * Holds the pin once it has marked the collection in progress (on the pin's own thread) until the returned latch
     * is released, so that its progress display can be seen before it completes.
     */
    private CountDownLatch holdOnceInProgress(FilteredCollection collection) {
        final CountDownLatch release = new CountDownLatch(1);
        collection.getChangedSignal().add(keep(changes -> {
            // Blocks only background threads, so the main thread is never held. Once the latch is
            // released or the timeout passes, later changes go through without waiting.
            if (!Looper.getMainLooper().isCurrentThread() && collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)) {
                try {
                    release.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which is cleared when InterruptedException is
                    // caught.
                    Thread.currentThread().interrupt();
                }
            }
        }));
        return release;
    }

    /** Hands the intents the app started PinNotificationService with to the service, as the system does. */
    private void deliverServiceIntents() {
        Intent intent;
        // Drains every queued service start. Intents for other services are removed from the queue
        // and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && PinNotificationService.class.getName().equals(intent.getComponent().getClassName())) {
                if (_service == null) {
                    _service = Robolectric.buildService(PinNotificationService.class, intent).create();
                }
                // Every intent is delivered with flags 0 and start id 1.
                _service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Idles while drawing the window as the screen does, which runs the views' scroll animations (the drawer's). */
    private void drawIdle(CollectionActivity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        // Needs a laid-out window, because Bitmap.createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        long end = System.currentTimeMillis() + millis;
        // Measured by wall-clock time: idling 50 ms and then drawing again drives the animations
        // until the time is up.
        while (System.currentTimeMillis() < end) {
            idle(50);
            decor.draw(new Canvas(bitmap));
        }
    }

    /**
     * Depth-first and parent before children. It returns the first view whose text exactly equals
     * the given text and that is shown, or null.
     */
    private static TextView findTextIn(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findTextIn(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
