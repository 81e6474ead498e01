package com.briviza.services.portfolio.collectionview.controller;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionContext;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The HUD (the app bar) over an article: a tap hides it and the next tap shows it again; opening the drawer with an
 * edge swipe shows it and holds it shown until the drawer is swiped shut.
 */
public class HudViewControllerTest extends ArticleAppTest {

    @Test
    public void tapHidesTheHudAndTheOpenDrawerHoldsItShown() {
        final CollectionActivity activity = launch().get();
        tap(activity, waitForText(activity, "Welcome to the Portfolio"));
        waitFor("the article", () -> {
            CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
            return context != null && "home".equals(context.getCollection().getName());
        });
        final View appBar = activity.findViewById(R.id.app_bar_layout);
        final View content = activity.findViewById(R.id.collection_container);
        waitFor("the HUD shown", () -> appBar.isShown());

        tap(activity, content);
        waitFor("the HUD hidden", () -> appBar.getVisibility() == View.INVISIBLE);
        tap(activity, content);
        waitFor("the HUD shown again", () -> appBar.isShown());
        tap(activity, content);
        waitFor("the HUD hidden again", () -> appBar.getVisibility() == View.INVISIBLE);

        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer).getParent();
        swipe(activity, 2, 300, 250, 300);
        waitDrawing(activity, "the drawer open", () -> drawerLayout.isDrawerOpen(GravityCompat.START));
        assertTrue(appBar.isShown());
        // What would toggle it (a tap in content, an HTML article's request) leaves it shown.
        activity.toggleHud();
        idle(500);
        assertTrue(appBar.isShown());

        swipe(activity, 260, 300, 20, 300);
        waitDrawing(activity, "the drawer closed", () -> !drawerLayout.isDrawerVisible(GravityCompat.START));
        tap(activity, content);
        waitFor("the HUD hidden after the drawer closed", () -> appBar.getVisibility() == View.INVISIBLE);
    }
}
