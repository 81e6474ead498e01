/*
 * Drives the settings screen from the drawer and checks each of its actions: which rows are shown,
 * how the usage-tracking toggle follows the AnalyticsTracker opt-in and survives a new screen,
 * which view intent the privacy row starts, and what the acknowledgements screen shows. Every test
 * opens the screen with openSettingsFromTheDrawer and acts on it through findText and tap, all
 * inherited from AppTest; checkBoxOf turns a row's title into that row's checkbox.
 */
package com.briviza.services.portfolio.library.settings;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.collectionview.CollectionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, opened from the drawer's Settings row, and the acknowledgements opened from Settings. The shipped settings
 * have PushEnabled on, so the notifications toggle is offered (PushTest uses it); the metered-download toggle is always
 * removed.
 */
public class SettingsTest extends AppTest {

    /**
     * The title's grandparent is taken as the preference row, and the row's view with the platform
     * id android.R.id.checkbox is its toggle, so this depends on the row layout nesting the title
     * two levels deep.
     */
    private CheckBox checkBoxOf(TextView title) {
        return (CheckBox) ((android.view.ViewGroup) title.getParent().getParent()).findViewById(android.R.id.checkbox);
    }

    @Test
    public void usageTrackingKeepsItsValueAndVersionAndBuildShow() {
        SettingsActivity settings = openSettingsFromTheDrawer();
        List<String> texts = shownTexts(settings);
        assertTrue(texts.toString(), texts.contains(settings.getString(R.string.settings_track_usage)));
        assertTrue(texts.toString(), texts.contains(settings.getString(R.string.settings_push_notification)));
        assertFalse(texts.toString(), texts.contains(settings.getString(R.string.settings_metered_download)));
        // The version row shows the viewer version followed by the git hash in parentheses, built
        // here from the same two MainApplication values.
        assertTrue(texts.toString(), texts.contains(MainApplication.getViewerVersion() + " (" + MainApplication.getGitHash() + ")"));
        assertTrue(texts.toString(), texts.contains(settings.getString(R.string.settings_version)));

        // Taken from the application graph, so the checkbox can be compared with the opt-in state
        // before and after the tap.
        AnalyticsTracker tracker = MainApplication.getApplication().getApplicationGraph().get(AnalyticsTracker.class);
        TextView usage = findText(settings, settings.getString(R.string.settings_track_usage));
        boolean before = checkBoxOf(usage).isChecked();
        assertEquals(tracker.isOptedIn(), before);
        // Comparing with !before keeps the test valid whichever value the tracker starts with.
        tap(settings, usage);
        assertEquals(!before, tracker.isOptedIn());
        settings.finish();

        // A second screen is built from scratch after the first is finished, so the checked state
        // it shows must come from the stored choice; idle(200) lets its rows lay out before they
        // are searched.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(200);
        assertEquals(!before, checkBoxOf(findText(again, again.getString(R.string.settings_track_usage))).isChecked());
    }

    @Test
    public void privacyPolicyOpensItsPage() {
        SettingsActivity settings = openSettingsFromTheDrawer();
        tap(settings, findText(settings, settings.getString(R.string.settings_privacy_policy)));
        // The tap must hand the page to a viewer through ACTION_VIEW rather than open a screen of
        // the app; the shadow records the intent it started.
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:" + SERVICES_PORT + "/privacy.html", view.getDataString());
    }

    @Test
    public void acknowledgementsShowTheirText() {
        SettingsActivity settings = openSettingsFromTheDrawer();
        tap(settings, findText(settings, settings.getString(R.string.acknowledgements)));
        // startNext builds the activity that the tap asked for.
        AcknowledgementActivity acknowledgements = startNext(settings, AcknowledgementActivity.class);
        TextView text = (TextView) acknowledgements.findViewById(R.id.text_view);
        assertTrue(text.getText().toString(), text.getText().toString().contains("This app uses the following open source software"));
        // No shown text equals the raw heading tag, so the acknowledgements' markup is not
        // displayed as plain text.
        assertNull(findText(acknowledgements, "<h3>"));
    }
}
