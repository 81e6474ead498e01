package com.briviza.services.portfolio.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web view of the sample publication's HTML card (the dynamic banner on the browse page's second page), as the
 * app builds it from res/xml/config.xml. A WebView runs no JavaScript here, so the page side is played from Java:
 * a call goes into the bridge object the engine adds to the page (what www/cordova.js calls), and the answer is the
 * script the app then evaluates in the page.
 */
public class CordovaBridgeTest extends AppTest {

    private static final Pattern CALLBACK = Pattern.compile("cordova\\.callbackFromNative\\(\"([^\"]*)\",(\\d+),(.*),(true|false)\\);");

    private DpsSystemWebView bannerWebView() {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        final View browseView = activity.findViewById(R.id.browse_view);
        DpsSystemWebView webView = waitFor("the HTML card's web view", () -> {
            browseView.scrollBy(0, 200);
            return find(browseView);
        });
        idle(500);
        return webView;
    }

    private static DpsSystemWebView find(View view) {
        if (view instanceof DpsSystemWebView) {
            return (DpsSystemWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DpsSystemWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls the bridge as cordova.exec does and returns the callback script's groups: id, status, message. */
    private Matcher exec(DpsSystemWebView webView, String service, String action, String callbackId) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("_cordovaNative");
        assertNotNull("the page's bridge object", bridge);
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        exec.invoke(bridge, service, action, callbackId, "[]");
        idle(100);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        Matcher matcher = CALLBACK.matcher(String.valueOf(script));
        assertTrue(script, matcher.find());
        assertEquals(callbackId, matcher.group(1));
        return matcher;
    }

    @Test
    public void pluginCallComesBackToItsCallbackAsJson() throws Exception {
        Matcher answer = exec(bannerWebView(), "CQMDevice", "getDeviceInfo", "CQMDevice1");

        assertEquals(PluginResult.Status.OK.ordinal(), Integer.parseInt(answer.group(2)));
        assertEquals(MainApplication.isTablet() ? "Tablet" : "Phone", new JSONObject(answer.group(3)).getString("class"));
        assertEquals("false", answer.group(4));
    }

    @Test
    public void unknownActionComesBackAsInvalid() throws Exception {
        Matcher answer = exec(bannerWebView(), "CQMDevice", "getBatteryInfo", "CQMDevice2");

        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), Integer.parseInt(answer.group(2)));
    }

    @Test
    public void pluginScriptsAreServedFromTheAssets() throws IOException {
        DpsSystemWebView webView = bannerWebView();
        String page = shadowOf(webView).getLastLoadedUrl();
        String folder = page.substring(0, page.lastIndexOf('/') + 1);

        for (String script : new String[] { "cordova.js", "cordova_plugins.js", "plugins/cqm/device.js" }) {
            WebResourceResponse response = webView.getWebViewClient().shouldInterceptRequest(webView, folder + script);
            assertNotNull(script, response);
            try (InputStream served = response.getData(); InputStream asset = webView.getContext().getAssets().open("www/" + script)) {
                assertArrayEquals(script, readAll(asset), readAll(served));
            }
        }
        // The page's own scripts are not taken from the assets
        assertNull(webView.getWebViewClient().shouldInterceptRequest(webView, folder + "banner.js"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return org.apache.commons.io.IOUtils.toByteArray(in);
    }
}
