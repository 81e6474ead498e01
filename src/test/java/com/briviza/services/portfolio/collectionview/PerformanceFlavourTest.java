/*
 * Robolectric tests of the performance flavour, which stop early unless
 * MainApplication.isPerformance() is true. The toolbar's performance menu items are invoked by
 * numeric id through performIdentifierAction. What each one leaves is then checked: files in the
 * activity's external files directory, or the static PerformanceLogger flag. The last test posts a
 * test setting to TestService, opens TestActivity through the notification's content intent, and
 * changes a setting and runs a download from there.
 */
package com.briviza.services.portfolio.collectionview;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTaskStatus;
import com.briviza.services.portfolio.placeholder.TestActivity;
import com.briviza.services.portfolio.placeholder.TestService;
import com.briviza.services.portfolio.utils.PerformanceLogger;
import com.briviza.services.portfolio.utils.PreferencesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The performance flavour (R.bool.isPerformance): the performance menu of the main screen, and the test screens that a
 * test setting's intent to TestService brings up through its notification. Run with -Pperformance.
 */
public class PerformanceFlavourTest extends AppTest {

    /**
     * The id under which TestService posts its notification; the shadow NotificationManager is
     * queried by it.
     */
    private static final int TEST_NOTIFICATION = 7357;

    /**
     * Reads the whole file as UTF-8; a missing file throws, which fails the test.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void performanceMenuWritesTheLogsAndTheCoverageData() throws Exception {
        // Asserted first, so a run built without the performance flavour fails here rather than at
        // a menu lookup.
        assertTrue(MainApplication.isPerformance());
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // A null type gives the root of the app's external files directory, where every output
        // checked below is written.
        File files = activity.getExternalFilesDir(null);

        assertEquals("Write Performance Log", toolbar.getMenu().findItem(3).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(3, 0);
        File performanceLog = new File(files, "performance_log.xml");
        // The log's text is passed as the assertion message, so a failure shows what was written;
        // BROWSEVIEW_RENDER comes from the main screen's render.
        assertTrue(read(performanceLog), read(performanceLog).contains("BROWSEVIEW_RENDER"));
        toolbar.getMenu().performIdentifierAction(4, 0);
        // Item 4 deletes the log that item 3 wrote.
        assertFalse(performanceLog.exists());

        toolbar.getMenu().performIdentifierAction(5, 0);
        String networkLog = read(new File(files, "network_log.txt"));
        // The network log records the request sent to the local services server on SERVICES_PORT.
        assertTrue(networkLog, networkLog.contains("Sending request http://127.0.0.1:" + SERVICES_PORT + "/edge/publication/"));

        // The performance build's tests run with JaCoCo's agent (pom.xml), which records the app's classes as loaded.
        toolbar.getMenu().performIdentifierAction(6, 0);
        byte[] coverage = Files.readAllBytes(new File(files, "coverage.ec").toPath());
        // JaCoCo's execution data header: block 0x01, magic number 0xC0C0, format version 0x1007.
        assertArrayEquals(new byte[] { 0x01, (byte) 0xC0, (byte) 0xC0, 0x10, 0x07 }, Arrays.copyOf(coverage, 5));
        // Then the classes that ran, by name: GenerateCoverageReport ran in Robolectric's class loader.
        assertTrue(new String(coverage, StandardCharsets.ISO_8859_1).contains("com/briviza/services/portfolio/utils/GenerateCoverageReport"));

        // Item 2 clears the static flag and item 1 sets it again, so the test ends with logging
        // enabled.
        toolbar.getMenu().performIdentifierAction(2, 0);
        assertFalse(PerformanceLogger.isPerformanceLogEnabled);
        toolbar.getMenu().performIdentifierAction(1, 0);
        assertTrue(PerformanceLogger.isPerformanceLogEnabled);
    }

    @Test
    public void anActionRunningWhileTheLogIsWrittenIsWrittenAgainOnceItHasEnded() throws Exception {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        File performanceLog = new File(activity.getExternalFilesDir(null), "performance_log.xml");

        // SLOW_ACTION is still open when item 3 writes the log the first time.
        PerformanceLogger.startTimeStamp("SLOW_ACTION", "slow action");
        toolbar.getMenu().performIdentifierAction(3, 0);
        PerformanceLogger.endTimeStamp("SLOW_ACTION", "slow action");
        // After endTimeStamp closes the action, a second write must include it.
        toolbar.getMenu().performIdentifierAction(3, 0);
        assertTrue(read(performanceLog), read(performanceLog).contains("<action>SLOW_ACTION</action>"));
    }

    @Test
    public void testSettingIntentShowsTheNotificationThatOpensTheTestScreens() {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        // A test setting sent to the service, as `am startservice -a FILL_SCREEN -d true` sends it.
        Intent fillScreen = new Intent("FILL_SCREEN", Uri.parse("true"))
                .setClassName(MainApplication.getAppContext(), TestService.class.getName());
        // The service is created and sent the intent with start id 1; it posts the notification
        // under TEST_NOTIFICATION.
        ServiceController<TestService> service = Robolectric.buildService(TestService.class, fillScreen).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(TEST_NOTIFICATION);
        // The notification's title is the action of the setting that was sent.
        assertEquals("FILL_SCREEN", shadowOf(notification).getContentTitle().toString());

        // The saved intent behind the notification's content intent is used to launch TestActivity
        // directly.
        TestActivity screens = Robolectric.buildActivity(TestActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        ListView settings = (ListView) ((ViewGroup) screens.findViewById(R.id.test_settings_container)).getChildAt(0);
        // The settings list is the container's first child; its first item is checked after
        // FILL_SCREEN was sent as true.
        assertTrue(settings.isItemChecked(0));
        tap(screens, waitForText(screens, "SKIP_COLLECTION_BROWSE_PAGE"));
        PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
        // Tapping the SKIP_COLLECTION_BROWSE_PAGE row stores true under the preference key
        // "SkipCollectionBrowsePage".
        assertTrue(preferences.getBoolean("SkipCollectionBrowsePage", false));
        // The screen asks the service to refresh its notification, which now lists both settings.
        service.withIntent(shadowOf(MainApplication.getApplication()).getNextStartedService()).startCommand(0, 2);
        // Notification.number carries the count of settings listed.
        assertEquals(2, shadowOf(manager).getNotification(TEST_NOTIFICATION).number);

        ((EditText) screens.findViewById(R.id.test_download_url)).setText("http://127.0.0.1:" + SERVICES_PORT + "/privacy.html");
        tap(screens, screens.findViewById(R.id.test_download_start));
        TextView status = (TextView) screens.findViewById(R.id.test_download_status);
        // The status text begins with SUCCEEDED once the download ends.
        waitFor("the download", () -> status.getText().toString().startsWith(DpsDownloadTaskStatus.SUCCEEDED.toString()));
        // The file keeps the URL's last path segment, privacy.html, as its name.
        assertTrue(new File(screens.getExternalFilesDir(null), "privacy.html").isFile());
    }
}
