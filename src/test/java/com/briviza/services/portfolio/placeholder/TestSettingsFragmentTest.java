package com.briviza.services.portfolio.placeholder;

import android.widget.CheckedTextView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.utils.PreferencesService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The test settings list of TestActivity: a tap on a row flips the flag that the app reads through PreferencesService
 * and checks the row; the list shows a flag set elsewhere (by TestService's intents) when it is shown again.
 */
public class TestSettingsFragmentTest extends AppTest {

    @Test
    public void rowsToggleTheStoredFlags() {
        final PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        tap(activity, waitForText(activity, "SKIP_COLLECTION_BROWSE_PAGE"));
        assertTrue(preferences.getBoolean("SkipCollectionBrowsePage", false));
        assertTrue(((CheckedTextView) findText(activity, "SKIP_COLLECTION_BROWSE_PAGE")).isChecked());
        assertFalse(preferences.getBoolean("EnableArticleFillScreen", false));

        tap(activity, findText(activity, "SKIP_COLLECTION_BROWSE_PAGE"));
        assertFalse(preferences.getBoolean("SkipCollectionBrowsePage", false));
        assertFalse(((CheckedTextView) findText(activity, "SKIP_COLLECTION_BROWSE_PAGE")).isChecked());

        preferences.setBoolean("EnableArticleFillScreen", true);
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(((CheckedTextView) waitForText(activity, "FILL_SCREEN")).isChecked());
        assertFalse(((CheckedTextView) findText(activity, "SKIP_COLLECTION_BROWSE_PAGE")).isChecked());
    }
}
