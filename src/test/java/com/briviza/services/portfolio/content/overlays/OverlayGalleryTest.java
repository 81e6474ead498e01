/*
 * Each test opens the gallery's first page through the base class, picks overlays from the shown
 * article by their ids, and drives them with taps and swipes in window coordinates. The tests then
 * check current states, pressed flags, drawn pixels, loaded URLs and started activities. One test
 * edits a served copy of Overlays.xml before opening. Another unregisters and registers overlays
 * directly with the focused collection's binding service to see how the button's match binding
 * follows registration.
 */
package com.briviza.services.portfolio.content.overlays;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.overlays.binding.OverlayBindingActionService;
import com.briviza.services.portfolio.model.Article;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.ServicesServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first page of the fit-to-screen article "overlay-gallery" and its overlays, driven with touches: an image
 * shows, a button's click moves the multi-state overlay on (and the button follows its state), a swipe and a
 * second button's slideshow move it too, the web overlay shows its page, and a hyperlink to a web site asks before
 * it opens outside the app.
 */
public class OverlayGalleryTest extends OverlayGalleryAppTest {

    @Test
    public void imageOverlayShowsItsImage() {
        openGallery();
        final ImageOverlayView image = (ImageOverlayView) overlay("image1");
        assertTrue(image.isShown());
        assertEquals(IContentLifecycle.ReadyState.FULL, image.getLifecycleDelegate().getReadyState());
        final int pixel = centrePixel(image);
        // The centre pixel must be mostly red; its hex value is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 100 && Color.blue(pixel) < 100);
    }

    @Test
    public void buttonClickMovesTheMultiStateOverlayOn() {
        openGallery();
        final MultiStateOverlayView states = (MultiStateOverlayView) overlay("states1");
        final View button = overlay("button1");
        assertEquals("green", states.getCurrentState());
        // The button starts unpressed while the states overlay shows green.
        assertTrue(!button.isPressed());

        tap(_activity, button);
        waitFor("the yellow state", () -> "yellow".equals(states.getCurrentState()));
        waitFor("the button selected by its match", button::isPressed);
        // Its two images, loaded from NEAR on, count toward the memory budget there too.
        assertEquals(((ButtonOverlayView) button).getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW),
                ((ButtonOverlayView) button).getMemoryEstimate(IContentLifecycle.LifecycleState.NEAR));
    }

    @Test
    public void buttonMatchReconnectsWhenItsTargetRegistersAgainAndEndsWhenTheButtonLeaves() {
        openGallery();
        final MultiStateOverlayView states = (MultiStateOverlayView) overlay("states1");
        final View button = overlay("button1");
        final OverlayBindingActionService service = _activity.getFocusCollectionFragment().getCollectionContext().getOverlayBindingActionService();
        // The article is taken from the states overlay's content context, so both calls below name
        // the article the page registered its overlays under.
        final Article article = (Article) states.getContentContext().getDynamicContent();
        // The target leaves and comes back while the button stays registered.
        service.unregisterOverlay(article, states.getData());
        service.registerOverlay(article, states.getData(), states);
        // Registering again leaves the state at green, so the button must still be unpressed.
        assertTrue(!button.isPressed());

        // Swipes use window coordinates: from 10 px inside the overlay's right edge to 10 px
        // inside its left, across its vertical middle.
        final int[] at = new int[2];
        states.getLocationInWindow(at);
        final float y = at[1] + states.getHeight() / 2f;
        swipe(_activity, at[0] + states.getWidth() - 10, y, at[0] + 10, y);
        waitFor("the state swiped to", () -> "yellow".equals(states.getCurrentState()));
        waitFor("the button selected by its match", button::isPressed);

        // Once the button leaves, the target's changes no longer reach it.
        service.unregisterOverlay(article, ((ButtonOverlayView) button).getData());
        // The swipe back runs the other way, from left to right.
        swipe(_activity, at[0] + 10, y, at[0] + states.getWidth() - 10, y);
        waitFor("the state swiped back", () -> "green".equals(states.getCurrentState()));
        idle(300);
        // After 300 ms of idling, the button keeps the pressed look it had for yellow, because the
        // return to green no longer reached it.
        assertTrue(button.isPressed());
    }

    @Test
    public void buttonMatchHoldsForTheFirstState() throws Exception {
        // The multi-state overlay starts at the state that the button's match binding names.
        final File overlays = new File(serveDataCopy(), "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/article/overlay-gallery/Overlays.xml");
        // The served copy is rewritten as UTF-8 before the gallery opens, so the page reads the
        // edited file. If the attribute text is absent, replace changes nothing and the yellow
        // assertion fails.
        Files.write(overlays.toPath(), new String(Files.readAllBytes(overlays.toPath()), StandardCharsets.UTF_8)
                .replace("defaultState=\"green\"", "defaultState=\"yellow\"").getBytes(StandardCharsets.UTF_8));
        openGallery();
        assertEquals("yellow", ((MultiStateOverlayView) overlay("states1")).getCurrentState());
        // The pressed look is awaited with no tap, because the binding must match the first state
        // on its own.
        waitFor("the button selected by its match from the start", overlay("button1")::isPressed);
    }

    @Test
    public void multiStateOverlayChangesStateBySwipeAndSlideshow() {
        openGallery();
        final MultiStateOverlayView states = (MultiStateOverlayView) overlay("states1");
        final int[] at = new int[2];
        states.getLocationInWindow(at);
        final float y = at[1] + states.getHeight() / 2f;

        swipe(_activity, at[0] + states.getWidth() - 10, y, at[0] + 10, y);
        waitFor("the state swiped to", () -> "yellow".equals(states.getCurrentState()));
        // Focus stays on the gallery article, so the horizontal swipe went to the overlay and not
        // to the collection's navigation.
        assertEquals("home/overlay-gallery", focusName(_activity));

        // One round of the slideshow: on to the next state, then on round to this one.
        tap(_activity, overlay("button2"));
        // The slideshow first moves on to green, then round to yellow again; each step is awaited
        // in turn.
        waitFor("the slideshow's next state", () -> "green".equals(states.getCurrentState()));
        waitFor("the slideshow back round", () -> "yellow".equals(states.getCurrentState()));
    }

    @Test
    public void webOverlayShowsItsPage() throws Exception {
        openGallery();
        final WebView webView = find(_article, WebView.class);
        final String page = shadowOf(webView).getLastLoadedUrl();
        // The page must be overlay.html from the article's web folder. URI.create and new File
        // below accept only a file URI, so a page with any other scheme fails there.
        assertTrue(page, page.endsWith("/web/overlay.html"));
        // A byte-for-byte comparison shows that the loaded file holds the same content as the
        // server's sample file.
        assertArrayEquals(Files.readAllBytes(new File(ServicesServer.DEFAULT_DATA_FOLDER,
                "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/article/overlay-gallery/web/overlay.html").toPath()),
                Files.readAllBytes(new File(URI.create(page)).toPath()));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(webView.isShown());
    }

    @Test
    public void webLinkAsksBeforeOpeningOutsideTheApp() {
        openGallery();
        final View link = overlay("link1");

        tap(_activity, link);
        // The latest alert dialog is polled until the tap produces one; its title must be the
        // external-link string.
        AlertDialog dialog = waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(_activity.getString(R.string.openExternalLinkDialogTitle), shadowOf(dialog).getTitle().toString());
        // Declining closes the dialog and must start no activity, so nothing opens outside the
        // app.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertTrue(!dialog.isShowing());
        assertNull(shadowOf(_activity).getNextStartedActivity());

    }
}
