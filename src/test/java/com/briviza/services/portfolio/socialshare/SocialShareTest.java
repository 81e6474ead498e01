/*
 * Opens the welcome article and registers two fake plain-text ACTION_SEND targets with the shadow
 * package manager. It then taps Share and inspects the chooser intent that the activity started.
 */
package com.briviza.services.portfolio.socialshare;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.collectionview.CollectionActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing the article "welcome" from the toolbar's Share item opens the chooser, titled "Share with", over one
 * share intent per installed text target, each with the article's texts: the mail app's with the title as subject
 * and the abstract in the text, any other's with the title.
 */
public class SocialShareTest extends ArticleAppTest {

    /**
     * Builds a ResolveInfo that names the target's package and activity class and registers it for
     * a text/plain ACTION_SEND query. The app's lookup for share targets then lists it next to any
     * others registered the same way.
     */
    private static void installShareTarget(CollectionActivity activity, String packageName, String className) {
        final ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = packageName;
        target.activityInfo.name = className;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    @Test
    public void shareOpensTheChooserWithTheArticlesTexts() {
        final CollectionActivity activity = openArticle("Welcome to the Portfolio");
        installShareTarget(activity, "com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        installShareTarget(activity, "org.example.notes", "org.example.notes.NoteActivity");

        tap(activity, waitForText(activity, "Share"));

        // The first unconsumed activity start must be the chooser itself.
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The notes target's intent is the chooser's main EXTRA_INTENT, while the mail target's
        // intent is the first element of EXTRA_INITIAL_INTENTS.
        final Intent notes = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.notes", notes.getPackage());
        // The text is trimmed before comparing, so surrounding whitespace does not fail the check.
        assertEquals("Welcome to the Portfolio", notes.getStringExtra(Intent.EXTRA_TEXT).trim());
        final Intent mail = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("Welcome to the Portfolio", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        final String mailText = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The mail body must contain both the title and the abstract, and on failure the assertion
        // prints the whole body.
        assertTrue(mailText, mailText.contains("Welcome to the Portfolio") && mailText.contains("A short HTML article with a photo and shared styles."));
    }
}
