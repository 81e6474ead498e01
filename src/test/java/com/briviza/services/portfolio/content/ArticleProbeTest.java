package com.briviza.services.portfolio.content;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import static org.robolectric.Shadows.shadowOf;

public class ArticleProbeTest extends AppTest {
    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v.isShown() ? "shown" : "hidden") + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "")
                + (v instanceof android.widget.ImageView ? " d=" + ((android.widget.ImageView) v).getDrawable() : ""));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { T f = find(((ViewGroup) view).getChildAt(i), type); if (f != null) return f; }
        return null;
    }

    @org.junit.Ignore @Test
    public void pdfCore() throws Exception {
        try {
            com.adobe.mupdf.MuPDFCore core = new com.adobe.mupdf.MuPDFCore(null, "stubs/server/data/5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/article/pdf-document/document.pdf");
            System.out.println("PDFCORE pages " + core.countPages());
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
            core.drawPage(b, 0, 100, 130, 0, 0, 100, 100, false);
            System.out.println("PDFCORE drawn " + Integer.toHexString(b.getPixel(50, 50)));
        } catch (Throwable t) { System.out.println("PDFCORE fail"); t.printStackTrace(System.out); }
    }

    @org.junit.Ignore @Test
    public void welcome() throws Exception {
        ShadowLog.stream = System.out;
        CollectionActivity activity = launch().get();
        tap(activity, waitForText(activity, "Welcome to the Portfolio"));
        WebView wv = waitFor("webview", () -> find(activity.getWindow().getDecorView(), WebView.class));
        idle(2000);
        System.out.println("URL " + shadowOf(wv).getLastLoadedUrl());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        idle(2000);
        screenshot(activity, "probe-welcome");
        System.out.println("TEXTS " + shownTexts(activity));
        dump(activity.getWindow().getDecorView(), "");
    }

    @Test
    public void gallery() throws Exception {
        ShadowLog.stream = System.out;
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        View browse = activity.findViewById(R.id.browse_view);
        android.widget.TextView card = waitFor("card", () -> { browse.scrollBy(0, 200); return findText(activity, "Overlays"); });
        tap(activity, card);
        for (int i = 0; i < 12; i++) { idle(500); View tv = activity.getFocusCollectionFragment().getTransitionView(); System.out.println("TV " + i + " " + (tv == null ? null : tv.getVisibility() + " " + tv.getAlpha() + " anim=" + tv.getAnimation())); }
        com.briviza.services.portfolio.utils.DeviceUtils du = com.briviza.services.portfolio.MainApplication.getApplication().getApplicationGraph().get(com.briviza.services.portfolio.utils.DeviceUtils.class);
        System.out.println("MEM max=" + du.getMaxMemory() + " cur=" + du.getCurrentMemoryUsage());
        CrossfadeView cf = find(activity.getWindow().getDecorView(), CrossfadeView.class);
        for (com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState st : com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState.values()) System.out.println("EST " + st + " " + cf.getMemoryEstimate(st));
        System.out.println("READY " + cf.getLifecycleDelegate().getReadyState());
        WebView wv = find(activity.getWindow().getDecorView(), WebView.class);
        System.out.println("WVURL " + shadowOf(wv).getLastLoadedUrl());
        if (shadowOf(wv).getLastLoadedUrl() != null) shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        idle(3000);
        screenshot(activity, "probe-gallery");
        System.out.println("TEXTS " + shownTexts(activity));
        dump(activity.getWindow().getDecorView(), "");
    }

    @org.junit.Ignore @Test
    public void pdf() throws Exception {
        ShadowLog.stream = System.out;
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        View browse = activity.findViewById(R.id.browse_view);
        android.widget.TextView card = waitFor("card", () -> { browse.scrollBy(0, 200); return findText(activity, "PDF"); });
        tap(activity, card);
        for (int i = 0; i < 12; i++) { idle(500); View tv = activity.getFocusCollectionFragment().getTransitionView(); System.out.println("TV " + i + " " + (tv == null ? null : tv.getVisibility() + " " + tv.getAlpha() + " anim=" + tv.getAnimation())); }
        screenshot(activity, "probe-pdf");
        System.out.println("TEXTS " + shownTexts(activity));
        dump(activity.getWindow().getDecorView(), "");
    }
}
