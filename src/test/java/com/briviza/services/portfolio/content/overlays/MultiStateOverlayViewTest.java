/*
 * Builds the multi-state and button overlays by hand instead of finding them on a shown page. The
 * sample article is parsed with the app's reader, both views come from the app's OverlayFactory
 * with one in-memory data store, and each is registered with the live collection's binding
 * service. Gestures then go straight into each view's gesture listener, with no touch events
 * through a window, and the resulting state and pressed flag are polled.
 */
package com.briviza.services.portfolio.content.overlays;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.parser.ArticleXmlReader;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import server.ServicesServer;

import static org.junit.Assert.assertEquals;

/**
 * The multi-state overlay of the sample fit-to-screen article, built by the app's OverlayFactory inside the running
 * collection screen and registered with its binding service as an overlay in view registers: a click on the button
 * overlay runs the button's nextState action on it, and a horizontal swipe moves it on again (round to the first
 * state, as the overlay wraps). The button follows the state through its match binding.
 */
public class MultiStateOverlayViewTest extends AppTest {
    /**
     * The sample article folder the test server serves; both XML files and the asset root handed
     * to the reader come from here.
     */
    private static final File ROOT = new File(ServicesServer.DEFAULT_DATA_FOLDER,
            "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/article/overlay-gallery");

    @Test
    public void stateChangesOnAButtonsActionAndOnASwipe() throws Exception {
        final CollectionActivity activity = launch().get();
        // Polled until the focused fragment has a collection context, which supplies the
        // collection element and the binding service used below.
        CollectionContext context = waitFor("the collection context", () -> activity.getFocusCollectionFragment().getCollectionContext());

        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.isFitToScreen = true;
        Article article = new Article(descriptor);
        // The reader fills the article from Article.xml and Overlays.xml with ROOT as its asset
        // folder; the descriptor it returns holds the parsed overlays that overlay() searches by
        // id.
        ArticleDescriptor parsed = MainApplication.getApplication().getApplicationGraph().get(ArticleXmlReader.class).readArticleXml(article,
                new FileInputStream(new File(ROOT, "Article.xml")), new FileInputStream(new File(ROOT, "Overlays.xml")), ROOT, false);
        DynamicContentContext contentContext = new DynamicContentContext(context.getCollectionElement(), article, new ArrayList<SharedResource>());
        // The app's OverlayFactory, as its injected users get it (it is no entry point of the graph).
        BackgroundAudioService injected = new BackgroundAudioService();
        MainApplication.getApplication().getApplicationGraph().inject(injected);
        OverlayFactory factory = injected._overlayFactory;
        // A map-backed store shared by both overlays; retrieve gives null for any overlay not yet
        // stored, as HashMap.get does.
        IOverlayDataStore store = new IOverlayDataStore() {
            private final Map<Overlay, Object> _data = new HashMap<Overlay, Object>();

            @Override
            public Object retrieveDataForOverlay(Overlay overlay) {
                return _data.get(overlay);
            }

            @Override
            public void storeDataForOverlay(Overlay overlay, Object overlayData) {
                _data.put(overlay, overlayData);
            }
        };

        // Both views are built at scale 1 against the same store; each cast fails if the factory
        // makes another view type for that id.
        final MultiStateOverlayView states = (MultiStateOverlayView) factory.contentForOverlay(context, contentContext, overlay(parsed, "states1"), 1f, store);
        final ButtonOverlayView button = (ButtonOverlayView) factory.contentForOverlay(context, contentContext, overlay(parsed, "button1"), 1f, store);
        // Each view is registered with its own parsed data under the same article, button first,
        // so the service can route the button's action to the states overlay and report its state
        // back.
        context.getOverlayBindingActionService().registerOverlay(article, button.getData(), button);
        context.getOverlayBindingActionService().registerOverlay(article, states.getData(), states);
        assertEquals("green", states.getCurrentState());

        // One ACTION_DOWN at (10, 10) serves as both onDown and onUp, so the listener sees a tap
        // with no movement, which the button takes as a click.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
        button.getOnGestureListener().onDown(down);
        button.getOnGestureListener().onUp(down);
        waitFor("the yellow state", () -> "yellow".equals(states.getCurrentState()));
        waitFor("the selected button", button::isPressed);

        // The states view was never laid out in a window, so it is measured and laid out at 320 x
        // 240 by hand to give the swipe a size to act against.
        states.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        states.layout(0, 0, 320, 240);
        OnGestureListener swipe = states.getOnGestureListener();
        swipe.onDown(down);
        OnGestureListener.Vector2D delta = new OnGestureListener.Vector2D(100, 0);
        // One 100-pixel horizontal scroll step, passed as both deltas along with the listener's
        // own answer to whether it can scroll that way.
        swipe.doScroll(delta, delta, swipe.canScroll(delta));
        swipe.onUp(down);
        // From yellow the swipe moves the overlay on round to green, after which the button's
        // match clears its pressed state.
        idle(100);
        assertEquals("green", states.getCurrentState());
        waitFor("the unselected button", () -> !button.isPressed());
    }

    /**
     * A linear search by id over the parsed overlays; an unknown id fails the test with its name
     * instead of passing null on to the factory.
     */
    private static Overlay overlay(ArticleDescriptor descriptor, String id) {
        for (Overlay overlay : descriptor.overlays) {
            if (overlay.id.equals(id)) {
                return overlay;
            }
        }
        throw new AssertionError("No overlay " + id);
    }
}
