package com.briviza.services.portfolio.collectionview.paywall;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.signal.Signal;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Metering: the metered article "metered-feature" counts a preview once the reader has stayed on it for the dwell
 * time of the settings, showing the metering toast at the first dwell; with the previews of the period used up, the
 * next metered article shows the paywall instead of its content. The served data is a copy with one preview a
 * period, and with "members-only" metered too.
 */
public class MeteringDwellManagerTest extends ArticleAppTest {

    private static void edit(File file, String from, String to) throws IOException {
        final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** The shown text view with the text that lies on the screen (the neighbouring pages lie beside it, more cards below). */
    private static TextView onScreen(CollectionActivity activity, String text) {
        for (TextView view : findAll(activity.getWindow().getDecorView(), TextView.class)) {
            final int[] at = new int[2];
            view.getLocationInWindow(at);
            if (view.isShown() && text.contentEquals(view.getText()) && at[0] >= 0 && at[0] < view.getRootView().getWidth()
                    && at[1] >= 0 && at[1] < view.getRootView().getHeight()) {
                return view;
            }
        }
        return null;
    }

    private static String toastText() {
        final Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        final TextView view = (toast.getView() != null) ? find(toast.getView(), TextView.class) : null;
        return (view != null) ? view.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void dwellCountsAPreviewAndUsedUpPreviewsShowThePaywall() throws IOException {
        final File data = new File(serveDataCopy(), "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71");
        edit(new File(data, "project.json"), "\"threshold\": 2", "\"threshold\": 1");
        edit(new File(data, "article/members-only.json"), "\"protected\"", "\"metered\"");

        final CollectionActivity activity = launch().get();
        final View browseView = waitFor("the browse page", () -> activity.findViewById(R.id.browse_view));
        tap(activity, waitDrawing(activity, "the card of the view 'more'", () -> {
            final TextView card = onScreen(activity, "More");
            if (card == null) {
                browseView.scrollBy(0, 100);
            }
            return card;
        }));
        // The collection view scrolls to the view as it is drawn.
        tap(activity, waitDrawing(activity, "the metered article's card", () -> onScreen(activity, "Metered Feature")));
        waitFor("the metered article", () -> "more/metered-feature".equals(focusName(activity)));
        loadPage(focusView(activity));

        final String toast = activity.getString(R.string.paywall_metering_toast, activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        waitFor("the metering toast", () -> toast.equals(toastText()));
        assertNull(find(focusView(activity), PaywallView.class));

        // The dwell time of the settings (MeteringDwell/Phone) is 5 s from the dwell's start on a background thread,
        // which starts late under load; then the one preview of the period is used up.
        final AtomicBoolean depleted = new AtomicBoolean();
        MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class).getPreviewsDepletedSignal()
                .add(keep((Signal.Handler<Boolean>) depleted::set));
        waitFor("the preview used up", depleted::get);
        swipe(activity, 40, 300, 280, 300);
        waitFor("the other metered article", () -> "more/members-only".equals(focusName(activity)));
        final PaywallView paywall = waitFor("the paywall", () -> find(focusView(activity), PaywallView.class));
        waitFor("the paywall shown", paywall::isShown);
        assertEquals(View.VISIBLE, paywall.getVisibility());
    }
}
