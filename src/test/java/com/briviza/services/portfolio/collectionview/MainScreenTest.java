/*
 * Robolectric tests of the collection activity's main screen, built on AppTest's helpers for
 * launching, tapping, swiping and polling. The toolbar's home button and the drawer rows are found
 * by scanning view children. The tests then wait for a focus name of the form "parent/child", a
 * back-stack count or a drawn pixel colour. waitDrawing and shownColour render the whole window
 * into a bitmap, because the drawer only moves, and colours can only be read, as the window is
 * drawn. The search and orientation tests keep the ActivityController so they can deliver new
 * intents or drive the lifecycle steps themselves.
 */
package com.briviza.services.portfolio.collectionview;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.chrome.DrawerMenuItemView;
import com.briviza.services.portfolio.library.settings.SettingsActivity;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's own jobs from the launcher: the drawer, search, going back along the path taken, the theme of
 * assets/appTheme-manifest.json, VIEW intents with an entity reference and the orientation of the settings
 * (application_settings: portrait on a phone).
 */
public class MainScreenTest extends AppTest {

    /**
     * The project id inside the VIEW intent's entity reference; CollectionViewUtilsTest shows that
     * references naming any other project give no navto link, so the article would not open.
     */
    private static final String PROJECT = "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71";

    /** Waits while drawing the window as the display does: the drawer slides only as it is drawn. */
    private <T> T waitDrawing(CollectionActivity activity, String what, Callable<T> condition) {
        // The decor view must already be laid out: Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height.
        final View decor = activity.getWindow().getDecorView();
        // One bitmap is allocated up front and drawn over on every poll, instead of allocating one
        // per attempt.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        return waitFor(what, () -> {
            // Drawing before each check is what advances the drawer's slide; without it a
            // condition such as isDrawerOpen would never turn true.
            decor.draw(new Canvas(bitmap));
            return condition.call();
        });
    }

    /** The toolbar's home button: the drawer toggle, or Up below the top level. */
    private static View homeButton(CollectionActivity activity) {
        // Returns the first shown ImageButton child, or null while none is shown, so callers wrap
        // it in waitFor.
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // isShown skips a button that is present but hidden, for example while the toolbar is
            // switching between the toggle and Up.
            if (toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).isShown()) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }

    /** The drawer row showing the text. */
    private static DrawerMenuItemView drawerRow(CollectionActivity activity, String text) {
        // The row is a TextView (it is cast to one), and contentEquals compares its CharSequence
        // text with the string. The search returns null when no shown row matches, including rows
        // scrolled or collapsed out of view.
        final ViewGroup list = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            if (row instanceof DrawerMenuItemView && text.contentEquals(((TextView) row).getText()) && row.isShown()) {
                return (DrawerMenuItemView) row;
            }
        }
        return null;
    }

    private DrawerLayout openDrawer(CollectionActivity activity) {
        // The DrawerLayout is reached as the parent of the R.id.drawer view rather than by an id
        // of its own.
        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer).getParent();
        // The toggle may not be shown as soon as the screen opens, so the test waits for it before
        // tapping.
        tap(activity, waitFor("the drawer toggle", () -> homeButton(activity)));
        waitDrawing(activity, "the drawer open", () -> drawerLayout.isDrawerOpen(GravityCompat.START));
        return drawerLayout;
    }

    @Test
    public void drawerShowsTheLogoTheViewsSettingsAndSignIn() {
        final CollectionActivity activity = openMainScreen();
        final DrawerLayout drawerLayout = openDrawer(activity);
        // The logo is expected as child 0 of the drawer list; until an ImageView sits there, the
        // lambda returns null and polling goes on.
        final ImageView logo = waitFor("the logo", () -> {
            final ViewGroup list = activity.findViewById(R.id.drawer_list);
            return (list.getChildAt(0) instanceof ImageView) ? (ImageView) list.getChildAt(0) : null;
        });
        // Having the ImageView is not enough; the test also waits until a drawable has been set on
        // it.
        waitFor("the logo's image", () -> logo.getDrawable() != null);
        waitFor("the sign-in row", () -> drawerRow(activity, activity.getString(R.string.menu_sign_in)));

        // Opening "More" from the drawer gives the focus name "top/more". From the card on the
        // home page it becomes "home/more", as backUpAndParentReturnAlongThePathTaken shows.
        tap(activity, drawerRow(activity, "More"));
        waitFor("the view more", () -> "top/more".equals(focusName(activity)));
        // isDrawerVisible is false only once no part of the drawer is on screen, which is stricter
        // than !isDrawerOpen.
        waitDrawing(activity, "the drawer closed", () -> !drawerLayout.isDrawerVisible(GravityCompat.START));

        openDrawer(activity);
        tap(activity, waitFor("the settings row", () -> drawerRow(activity, activity.getString(R.string.menu_settings))));
        // The shadow records the started intent instead of launching SettingsActivity, so its
        // component class name can be compared.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchShowsTheResultsOfAQueryAndAnEmptyQueryNone() {
        // The controller is kept so that ACTION_SEARCH intents can be delivered through newIntent.
        final ActivityController<CollectionActivity> controller = launch();
        final CollectionActivity activity = controller.get();
        waitForText(activity, "Welcome to the Portfolio");
        // Tapping the hint text opens the search box.
        tap(activity, waitForText(activity, activity.getString(R.string.search_hint)));
        final EditText box = waitFor("the search box", () -> (EditText) activity.findViewById(R.id.search_src_text));
        box.setText("welcome");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The box would now send ACTION_SEARCH to this singleTop activity; Robolectric's SearchManager has no
        // searchable info, so the test delivers that intent.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "welcome"));
        waitFor("the results", () -> {
            final CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
            // The focused element is a Collection only once the search has run; before that the
            // context may be null, and the lambda yields false.
            final Collection results = (context != null) ? (Collection) context.getCollectionElementInFocus().getContentElement() : null;
            return results != null && results.isSearch() && "welcome".equals(results.getSearchKeyword());
        });
        // "welcome" matches the welcome article, which is shown, while the page with "Visit our
        // website" is left out of the results.
        waitForText(activity, "Welcome to the Portfolio");
        assertNull(findText(activity, "Visit our website"));
        // The same query again is ignored; an empty one is searched for and finds nothing.
        final int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "welcome"));
        // idle(500) gives any navigation a repeated query might start time to happen, so an
        // unchanged back-stack count shows that no page was pushed.
        idle(500);
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
        // An empty query still produces a results page, and it shows the no-results text instead
        // of any article.
        waitForText(activity, activity.getString(R.string.no_results_found));
        assertNull(findText(activity, "Welcome to the Portfolio"));
    }

    @Test
    public void backUpAndParentReturnAlongThePathTaken() {
        final CollectionActivity activity = openMainScreen();
        final CollectionFragment main = activity.getFocusCollectionFragment();
        // A vertical drag of 100 pixels upward on the main screen comes before tapping the More
        // card.
        swipe(activity, 160, 400, 160, 300);
        tap(activity, waitForText(activity, "More"));
        // Opened from the home page's card, the nested view's name takes "home" as its parent
        // part.
        waitFor("the nested page", () -> "home/more".equals(focusName(activity)));
        final CollectionFragment nested = activity.getFocusCollectionFragment();
        tap(activity, waitForText(activity, "Members' Report"));
        waitFor("the article", () -> "more/members-only".equals(focusName(activity)));
        // Two entries, one for each step taken: home to more, then more to members-only.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Back returns to the page the article was opened from.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // A full key press is dispatched, ACTION_DOWN then ACTION_UP, like a hardware Back key.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        // The check requires the very same fragment instance, so Back must pop the stack rather
        // than rebuild the page.
        waitFor("the nested page again", () -> activity.getFocusCollectionFragment() == nested && "home/more".equals(focusName(activity)));

        // Up (the home button below the top level) goes to the parent.
        tap(activity, waitFor("the Up button", () -> homeButton(activity)));
        // Up returns to the parent, the top-level home, skipping the path taken and leaving the
        // back stack empty.
        waitFor("the main screen", () -> activity.getFocusCollectionFragment() == main && "top/home".equals(focusName(activity)));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void themeStylesTheBarAndTheDrawer() {
        final CollectionActivity activity = openMainScreen();
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The cast throws ClassCastException if the toolbar's background is not a plain
        // ColorDrawable.
        assertEquals(Color.parseColor("#1B3A57"), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(Color.WHITE, waitForText(activity, "Top Stories").getCurrentTextColor());

        openDrawer(activity);
        final DrawerMenuItemView more = waitFor("the drawer rows", () -> drawerRow(activity, "More"));
        assertEquals(Color.parseColor("#1B3A57"), more.getCurrentTextColor());
        // The row's background is read from drawn pixels, because the colour is not exposed as a
        // property.
        assertEquals(Color.parseColor("#F5F7FA"), shownColour(activity, more));
        // The row of the view in focus takes the style's selection colours.
        final DrawerMenuItemView home = drawerRow(activity, "Home");
        // Home is the view in focus, since the main screen opens on "top/home".
        assertEquals(Color.parseColor("#DCE6F0"), shownColour(activity, home));
        assertEquals(Color.parseColor("#0B2239"), home.getCurrentTextColor());
    }

    /** The colour the window shows at the start of the view (in its padding, left of the text). */
    private static int shownColour(CollectionActivity activity, View view) {
        // Draws the whole window once and samples one pixel, 4 pixels right of the view's left
        // edge and halfway down its height. For a row at window position (0, 200) that is 60
        // pixels high, the sample is pixel (4, 230).
        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        // getPixel throws IllegalArgumentException if that point lies outside the window bitmap.
        return bitmap.getPixel(location[0] + 4, location[1] + view.getHeight() / 2);
    }

    @Test
    public void viewIntentWithAnEntityReferenceOpensTheArticle() {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("dps.portfolio://open?entityRef=publication/" + PROJECT + "/article/welcome"));
        // The intent is given to buildActivity, so getIntent returns it; setup() runs create,
        // start, postCreate, resume and visible.
        final CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        waitFor("the article", () -> {
            final CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
            // Both the context and the element in focus may still be null while the deep link is
            // resolved, hence the guards.
            final ContentElement<?> focus = (context != null && context.getCollectionElementInFocus() != null)
                    ? context.getCollectionElementInFocus().getContentElement() : null;
            return focus instanceof Article && "welcome".equals(focus.getName());
        });
    }

    @Test
    @Config(qualifiers = "land")
    public void startedInLandscapeItAsksForPortraitAndShowsOnceTurned() {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CollectionActivity.class.getName());
        // Only create() runs here, so the orientation request and the missing content can be
        // checked before start.
        final ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, intent).create();
        final CollectionActivity first = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, first.getRequestedOrientation());
        // No toolbar exists yet, which shows that the activity does not inflate its layout while
        // it is in the wrong orientation.
        assertNull(first.findViewById(R.id.toolbar));

        // The device turns as asked before the activity starts, which then recreates itself in portrait.
        RuntimeEnvironment.setQualifiers("+port");
        // The remaining lifecycle steps are driven by hand, because the controller was advanced
        // only to create().
        controller.start().postCreate(null).resume().visible();
        // After the recreation, the controller holds a new activity instance, which is detected by
        // identity.
        waitFor("the recreated activity", () -> controller.get() != first);
        final CollectionActivity activity = controller.get();
        waitForText(activity, "Welcome to the Portfolio");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
    }
}
