/*
 * Checks analytics from three sides: the opt-in prompt's effect on the library's privacy status
 * and on the stored preference; the hits the analytics library logs under the ADBMobile tag; and
 * the error events the test server records. The tracker and the preferences come from the
 * application graph, so the test reads the same instances the app uses. The privacy status lives
 * in the library's static Config, so it outlives each test and is reset after every one.
 */
package com.briviza.services.portfolio.analytics;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.utils.PreferencesService;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.widget.TextView;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Analytics: the opt-in prompt, the content and lifecycle events that reach the analytics stand-in (com.adobe.mobile,
 * which logs its hits under the tag ADBMobile), and the client events that reach the logging service replacement.
 */
public class AnalyticsTest extends AppTest {

    /**
     * The privacy status outlives the activity. Resetting it to unknown keeps one test's opt-out
     * from silencing hits in the next test.
     */
    @After
    public void resetTheAnalyticsStandIn() {
        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
    }

    private static AnalyticsTracker tracker() {
        return MainApplication.getApplication().getApplicationGraph().get(AnalyticsTracker.class);
    }

    /**
     * True when any ADBMobile log line begins with prefix and also contains part. The prefix
     * selects the kind of hit, for example "lifecycle resume", and part the value inside it.
     */
    private boolean standInLogged(String prefix, String part) {
        return ShadowLog.getLogsForTag("ADBMobile").stream()
                .anyMatch(log -> log.msg.startsWith(prefix) && log.msg.contains(part));
    }

    @Test
    public void optInPromptStoresTheUsersChoice() {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        // The shipped settings do not ask for the prompt (Analytics/ShowOptInDialog is false), so the first start
        // shows none; the prompt that setting gates is shown here as CollectionActivity.onStart shows it.
        assertFalse(tracker().isOptInDialogRequired());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Shows the prompt directly on the activity, as the opt-in setting would.
        tracker().showEnableUsageTrackerPrompt(activity);
        // ShadowAlertDialog keeps the latest dialog even after it closes, so isShowing is checked
        // as well.
        AlertDialog prompt = waitFor("the prompt", () -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return (shown != null && shown.isShowing()) ? shown : null;
        });
        assertEquals(activity.getString(R.string.alert_do_not_allow), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Tapping "do not allow" must set opt-out in the library, store false under
        // ANALYTICS_USAGE_TRACKING_STATUS and make isOptedIn false. The privacy change is waited
        // for before the preference is read.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the opt-out reaching the stand-in", () -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
        assertEquals(Boolean.FALSE, preferences.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS));
        assertFalse(tracker().isOptedIn());
    }

    @Test
    public void lifecycleAndArticleViewReachTheStandIn() {
        CollectionActivity activity = launch().get();
        // The lifecycle hit names the resumed activity.
        waitFor("the lifecycle hit", () -> standInLogged("lifecycle resume", "CollectionActivity"));

        tap(activity, waitForText(activity, "Welcome to the Portfolio"));
        // The article-view hit uses the article's name as its state and carries ArticleView under
        // dps.state.
        waitFor("the article view hit", () -> standInLogged("state welcome", "dps.state=ArticleView"));
    }

    @Test
    public void failedArticleDownloadReachesTheLoggingService() throws Exception {
        // Files are deleted from the folder serveDataCopy returns after the card is on screen but
        // before the tap. The browse page therefore loads normally, and only the article's
        // download meets the missing resource.
        File data = serveDataCopy();
        CollectionActivity activity = launch().get();
        TextView card = waitForText(activity, "Welcome to the Portfolio");
        // The article's shared resource is gone from the server by the time the reader opens it.
        FileUtils.deleteDirectory(new File(data, "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/sharedResource/common-styles"));
        // The resource's JSON descriptor is removed along with its folder.
        new File(data, "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/sharedResource/common-styles.json").delete();

        tap(activity, card);
        // Takes the first event the server logged with code ArticleDownloadError and ignores all
        // others.
        Map<String, String> event = waitFor("the client event", () -> _server.getLoggedEvents().stream()
                .filter(logged -> "ArticleDownloadError".equals(logged.get("code"))).findFirst().orElse(null));
        // The entity ID names the article, its version and the device segment the download asked
        // for.
        assertEquals("Article::::/publication/5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/article/welcome;version=1?deviceSegment=phone_android", event.get("entityId"));
        assertEquals("5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71", event.get("accountId"));
    }
}
