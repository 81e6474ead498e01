package com.briviza.services.portfolio.content.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.briviza.services.portfolio.content.ScrollView2D;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The second page of the fit-to-screen article "overlay-gallery", reached by an upward swipe, and its overlays,
 * driven with touches: an image sequence plays, pauses and scrubs; an image pan reveals and pans its image; a
 * scrollable frame scrolls and loads its children.
 */
public class PageTwoOverlaysTest extends OverlayGalleryAppTest {
    /** The sample sequence's frames, one solid colour each. */
    private static final int[] FRAMES = {Color.rgb(150, 60, 180), Color.rgb(100, 40, 140), Color.rgb(60, 20, 100)};
    private static final int PAN_CENTRE = Color.rgb(250, 250, 250);
    private static final int PAN_EDGE = Color.rgb(30, 150, 160);
    private static final int FRAME_TOP = Color.rgb(210, 90, 140);
    private static final int FRAME_BOTTOM = Color.rgb(90, 40, 70);

    private void openPageTwo() {
        openGallery();
        swipe(_activity, 160, 400, 160, 120);
        waitDrawing(_activity, "the second page", () -> focusPage(_activity) == 1);
        // The page's overlays are made once the page is in view.
        waitFor("the second page's overlays", () -> overlay("sequence1").isShown() && overlay("frameTop").isShown());
    }

    /** The scroll view an overlay shows in, found at the overlay's place on the page (x, y in article units). */
    private ScrollView2D scrollViewAt(int x, int y) {
        final ScrollView2D page = find(_article, ScrollView2D.class);
        final float scale = page.getContentView().getWidth() / 768f;
        for (ScrollView2D view : findAll(page.getContentView(), ScrollView2D.class)) {
            if (Math.abs(view.getLeft() - x * scale) <= 1 && Math.abs(view.getTop() - y * scale) <= 1) {
                return view;
            }
        }
        throw new AssertionError("No scroll view at " + x + "," + y);
    }

    /** The view's centre pixel as the user sees it, drawn at its scroll position as its parent draws it. */
    private static int shownCentrePixel(View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private void swipeAcross(View view, float fromX, float fromY, float toX, float toY) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        swipe(_activity, at[0] + view.getWidth() * fromX, at[1] + view.getHeight() * fromY,
                at[0] + view.getWidth() * toX, at[1] + view.getHeight() * toY);
    }

    /** Drags a finger across the middle of the view, then holds it still before lifting it (no fling). */
    private void dragAcross(View view, float fromX, float toX) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        final float y = at[1] + view.getHeight() / 2f;
        drag(_activity, at[0] + view.getWidth() * fromX, y, at[0] + view.getWidth() * toX, y);
    }

    @Test
    public void imageSequencePlaysPausesAndScrubs() {
        openPageTwo();
        final ImageSequenceOverlayView sequence = (ImageSequenceOverlayView) overlay("sequence1");
        assertTrue(sequence.isShown());
        assertEquals(-1, sequence.getCurrentDrawnFrame());

        tap(_activity, sequence);
        waitFor("the sequence playing on to its second frame", () -> centrePixel(sequence) == FRAMES[1]);
        tap(_activity, sequence);
        final int paused = sequence.getCurrentDrawnFrame();
        idle(1000);
        assertEquals(paused, sequence.getCurrentDrawnFrame());
        assertEquals(FRAMES[paused], centrePixel(sequence));

        // A drag over 40% of its width scrubs one frame on, towards the end the sequence is not
        // paused at (it does not wrap round).
        final boolean right = paused < FRAMES.length - 1;
        dragAcross(sequence, right ? 0.3f : 0.7f, right ? 0.7f : 0.3f);
        waitFor("the frame scrubbed to", () -> sequence.getCurrentDrawnFrame() == paused + (right ? 1 : -1));
        assertEquals(FRAMES[sequence.getCurrentDrawnFrame()], centrePixel(sequence));
        assertEquals("home/overlay-gallery", focusName(_activity));
    }

    @Test
    public void imageSequenceOfOneFrameShowsItOnATap() throws Exception {
        final File overlays = new File(serveDataCopy(), "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/article/overlay-gallery/Overlays.xml");
        Files.write(overlays.toPath(), new String(Files.readAllBytes(overlays.toPath()), StandardCharsets.UTF_8)
                .replace("<asset source=\"sequence/frame2.png\"/>", "").replace("<asset source=\"sequence/frame3.png\"/>", "")
                .getBytes(StandardCharsets.UTF_8));
        openPageTwo();
        final ImageSequenceOverlayView sequence = (ImageSequenceOverlayView) overlay("sequence1");
        assertEquals(1, sequence.getNumberOfFrames());

        tap(_activity, sequence);
        waitFor("the only frame shown", () -> centrePixel(sequence) == FRAMES[0]);
    }

    @Test
    public void imagePanRevealsOnATapAndPans() {
        openPageTwo();
        final ScrollView2D pan = scrollViewAt(420, 1064);
        assertEquals(View.INVISIBLE, pan.getContentView().getVisibility());

        tap(_activity, pan);
        assertEquals(View.VISIBLE, pan.getContentView().getVisibility());
        // The initial viewport (160,120 of the 640 x 480 image) shows the image's centre.
        final float scale = pan.getContentView().getWidth() / 640f;
        assertEquals(Math.round(160 * scale), pan.getScrollX());
        assertEquals(Math.round(120 * scale), pan.getScrollY());
        assertEquals(PAN_CENTRE, shownCentrePixel(pan));

        // Less than the image's width: a pan past its edge would be handed on to the article's navigation.
        swipeAcross(pan, 0.7f, 0.5f, 0.3f, 0.5f);
        waitDrawing(_activity, "the image panned off its centre", () -> shownCentrePixel(pan) == PAN_EDGE);
        assertTrue(pan.getScrollX() > Math.round(160 * scale));
        assertEquals(Math.round(120 * scale), pan.getScrollY());
        assertEquals("home/overlay-gallery", focusName(_activity));
    }

    @Test
    public void scrollableFrameScrollsAndLoadsItsChildren() {
        openPageTwo();
        final ScrollView2D frame = scrollViewAt(40, 1424);
        final IOverlayView bottom = (IOverlayView) overlay("frameBottom");
        assertEquals(0, frame.getScrollY());
        assertEquals(FRAME_TOP, shownCentrePixel(frame));
        assertTrue(bottom.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW);

        swipeAcross(frame, 0.5f, 0.9f, 0.5f, 0.1f);
        waitDrawing(_activity, "the frame scrolled to its bottom child", () -> frame.getScrollY() == frame.getHeight());
        assertEquals(IContentLifecycle.LifecycleState.IN_VIEW, bottom.getLifecycleDelegate().getLifecycleState());
        assertEquals(IContentLifecycle.ReadyState.FULL, bottom.getLifecycleDelegate().getReadyState());
        assertEquals(FRAME_BOTTOM, shownCentrePixel(frame));
    }
}
