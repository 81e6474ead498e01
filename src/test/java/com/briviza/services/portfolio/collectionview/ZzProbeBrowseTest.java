package com.briviza.services.portfolio.collectionview;

import android.content.Intent;
import android.view.View;

import com.briviza.services.portfolio.AppTest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

public class ZzProbeBrowseTest extends AppTest {

    private static String focus(CollectionActivity activity) {
        CollectionContext c = activity.getFocusCollectionFragment().getCollectionContext();
        return c == null ? null : c.getCollection().getName() + "/" + (c.getCollectionElementInFocus() == null ? null : c.getCollectionElementInFocus().getContentElement().getName());
    }

    @Test
    public void probeBanner() throws Exception {
        CollectionActivity activity = launch().get();
        View banner = waitForText(activity, "Visit our website");
        idle(1000);
        tap(activity, banner);
        idle(500);
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("PROBE banner intent " + next + " " + (next == null ? null : next.getExtras()));
    }

    @Test
    public void probeMore() throws Exception {
        ActivityController<CollectionActivity> controller = launch();
        CollectionActivity activity = controller.get();
        waitForText(activity, "Welcome to the Portfolio");
        idle(1000);
        swipe(activity, 160, 400, 160, 250);
        idle(500);
        View more = waitForText(activity, "More");
        System.out.println("PROBE ---- tapping more");
        ShadowLog.stream = System.out;
        tap(activity, more);
        idle(6000);
        ShadowLog.stream = null;
        System.out.println("PROBE after More: " + focus(activity) + " " + shownTexts(activity) + " backstack " + activity.getSupportFragmentManager().getBackStackEntryCount());
        screenshot(activity, "probe_more");
    }
}
