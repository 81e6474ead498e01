package com.briviza.services.portfolio.preflightview;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The projects grid of the drawer activity shows the accounts PreflightModel keeps from the accounts service: "Briviza
 * Publishing" with its project, and "Briviza Readers", whose only project grants no producer permission, with none.
 */
public class PreflightProjectsFragmentTest extends AppTest {

    @After
    public void signOut() {
        AdobeAuthManager.sharedAuthManager().logout();
    }

    @Test
    public void gridListsTheProjectsThePermissionsGrant() {
        AdobeAuthManager.sharedAuthManager().signInForTests(
                new AdobeAuthUserProfile("producer@example.com", "Sample Producer", "producer@example.com"), "sample-token");
        final PreflightDrawerActivity activity = Robolectric.buildActivity(PreflightDrawerActivity.class).setup().get();

        final String noProjects = activity.getString(R.string.preflight_error_no_projects);
        waitForText(activity, noProjects);
        final List<String> texts = shownTexts(activity);
        final int first = texts.indexOf("Briviza Publishing");
        assertEquals(Arrays.asList("Briviza Publishing", "Briviza Portfolio", "Briviza Readers", noProjects),
                texts.subList(first, first + 4));
        assertFalse(texts.contains("Briviza Archive"));
    }
}
