package com.briviza.services.portfolio.extensibility;

import android.content.ComponentName;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.webview.DpsSystemWebView;
import com.briviza.services.portfolio.webview.IDpsWebViewSetting;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The CQM plugins as the JavaScript of the HTML article "welcome" (in the view "home") calls them: cordova.exec goes
 * into the bridge object the Cordova replacement adds to the article's web view, and the answer is the callback
 * script the app then evaluates in the page (a WebView runs no JavaScript here, so the test plays the page).
 * CQMDevice's one action and its refusal of an unknown one take this same path in webview/CordovaBridgeTest.
 */
@Config(shadows = CQMPluginsTest.ShadowRecordingWebView.class)
public class CQMPluginsTest extends AppTest {

    /**
     * Keeps every script the page is given, in order, where Robolectric keeps only the last: a plugin's answers come
     * from several threads, so a progress answer can reach the page after the final one (the page then ignores it).
     */
    @Implements(WebView.class)
    public static class ShadowRecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static final Pattern CALLBACK = Pattern.compile("cordova\\.callbackFromNative\\(\"([^\"]*)\",(\\d+),(.*),(true|false)\\);");
    private static final String PRODUCT = "com.briviza.portfolio.members";

    private DpsSystemWebView _article;
    private int _calls = 0;

    /** An answer of a plugin: its status and its message (JSON). */
    private static final class Answer {
        final int status;
        final Object message;

        Answer(int status, Object message) {
            this.status = status;
            this.message = message;
        }

        JSONObject object() {
            return (JSONObject) message;
        }

        boolean isOk() {
            return status == PluginResult.Status.OK.ordinal();
        }

        /** The error code of callbackContext.error(int). */
        int error() {
            assertEquals(PluginResult.Status.ERROR.ordinal(), status);
            return (Integer) message;
        }
    }

    @Before
    public void bindStore() {
        shadowOf(MainApplication.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new InAppBillingStandIn());
        InAppBillingStandIn.registerSkuForTests(PRODUCT, "inapp", "$1.99", 1990000L, "USD", "Members' Edition", "Unlocks the members-only articles.");
    }

    @After
    public void resetStore() {
        InAppBillingStandIn.resetForTests();
    }

    /** Opens the article "welcome" from its card and returns its web view. */
    private CollectionActivity openArticle() {
        CollectionActivity activity = launch().get();
        TextView card = waitForText(activity, "Welcome to the Portfolio");
        waitFor("the card's thumbnail", () -> ((ImageView) activity.findViewById(R.id.card_thumbnail)).getDrawable() != null);
        // The main screen loads the first collection of its More card, "offline" (contextPlugin asks for it), unless the
        // tap leaves first.
        final DatabaseUtils database = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class);
        waitFor("the offline collection", () -> !database.getLatestCollectionByName("offline").isShell());
        tap(activity, card);
        _article = waitFor("the article's web view", () -> findArticleWebView(activity.getWindow().getDecorView()));
        idle(500);
        return activity;
    }

    private static DpsSystemWebView findArticleWebView(View view) {
        if (view instanceof DpsSystemWebView && ((DpsSystemWebView) view).getDpsWebViewContext() != null
                && ((DpsSystemWebView) view).getDpsWebViewContext().getWebViewType() == IDpsWebViewSetting.WebViewType.ARTICLE) {
            return (DpsSystemWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DpsSystemWebView found = findArticleWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls the plugin as cordova.exec does and waits for the final answer to this call's callback. */
    private Answer exec(String service, String action, Object... args) throws Exception {
        String callbackId = service + (++_calls);
        ShadowRecordingWebView.SCRIPTS.clear();
        Object bridge = shadowOf(_article).getJavascriptInterface("_cordovaNative");
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        String json = new JSONArray(args).toString();
        // The page's calls arrive on the WebView's bridge thread, not on the main thread.
        Thread bridgeThread = new Thread(() -> {
            try {
                exec.invoke(bridge, service, action, callbackId, json);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, "JavaBridge");
        bridgeThread.start();
        Matcher answer = waitFor(action + "'s answer", () -> {
            synchronized (ShadowRecordingWebView.SCRIPTS) {
                for (String script : ShadowRecordingWebView.SCRIPTS) {
                    Matcher matcher = CALLBACK.matcher(script);
                    if (matcher.find() && callbackId.equals(matcher.group(1)) && "false".equals(matcher.group(4))) {
                        return matcher;
                    }
                }
            }
            return null;
        });
        return new Answer(Integer.parseInt(answer.group(2)), new JSONTokener(answer.group(3)).nextValue());
    }

    @Test
    public void applicationPlugin() throws Exception {
        CollectionActivity activity = openArticle();

        Answer info = exec("CQMApplication", "getApplicationInfo");
        assertTrue(info.isOk());
        assertEquals(activity.getPackageName(), info.object().getString("id"));
        assertEquals(MainApplication.getViewerVersion(), info.object().getString("runtimeVersion"));
        // The sample publication enables both.
        assertTrue(info.object().getBoolean("isSocialSharingEnabled"));
        assertTrue(info.object().getBoolean("isAppSearchEnabled"));

        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("CQMApplication", "getApplicationSettings").status);
    }

    @Test
    public void devicePlugin() throws Exception {
        openArticle();

        // The tests run on a phone's configuration.
        assertEquals("Phone", exec("CQMDevice", "getDeviceInfo").object().getString("class"));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("CQMDevice", "getDeviceModel").status);
    }

    @Test
    public void userPlugin() throws Exception {
        CollectionActivity activity = openArticle();
        EntitlementService service = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);

        assertFalse(exec("CQMUser", "getUserInfo").object().getBoolean("isAuthenticated"));
        Answer launched = exec("CQMUser", "launchSignInUX");
        assertTrue(String.valueOf(launched.message), launched.isOk());
        waitFor("the sign-in dialog", () -> activity.getFragmentManager().findFragmentByTag("AuthDialog") != null);
        ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog")).dismiss();

        // Signed in (as the sign-in dialog does), the page sees the user and can renew the token.
        service.authenticate("reader@example.com", "portfolio-reader", null);
        JSONObject user = exec("CQMUser", "getUserInfo").object();
        assertTrue(user.getBoolean("isAuthenticated"));
        String token = user.getString("authToken");
        assertTrue(exec("CQMUser", "refreshSignIn").isOk());
        assertEquals(12, exec("CQMUser", "launchSignInUX").error());

        // Signed out by the page, then in again with the token it kept. A page watching the user hears of it.
        Object bridge = shadowOf(_article).getJavascriptInterface("_cordovaNative");
        Method watch = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        watch.setAccessible(true);
        watch.invoke(bridge, "CQMUser", "watchUserInfo", "watch", "[]");
        assertTrue(exec("CQMUser", "signOut").isOk());
        waitFor("the watcher to hear of the sign-out", () -> new ArrayList<String>(ShadowRecordingWebView.SCRIPTS).stream()
                .anyMatch(script -> script.contains("(\"watch\",1,{\"isAuthenticated\":false,")));
        assertFalse(service.isAuthenticated());
        assertTrue(exec("CQMUser", "setAuthToken", token).isOk());
        assertTrue(service.isAuthenticated());

        assertEquals(10, exec("CQMUser", "setAuthToken", "").error());
    }

    @Test
    public void entitlementPlugin() throws Exception {
        openArticle();

        // The collection has no product ids, so no offers; an unknown one is not found.
        assertEquals(0, ((JSONArray) exec("CQMEntitlement", "getOffers", "home").message).length());
        assertEquals(61, exec("CQMEntitlement", "getOffers", "no-such-view").error());
        // The billing stand-in answers unpaid: the buyer cancelled.
        assertEquals(71, exec("CQMEntitlement", "purchaseOffer", PRODUCT).error());
        JSONObject subscription = exec("CQMEntitlement", "getSubscriptionInfo").object();
        assertEquals(0, subscription.getJSONArray("subscriptionOffers").length());
        assertTrue(subscription.isNull("subscriptionState"));
        assertEquals(1, exec("CQMEntitlement", "restorePurchases").error());

        assertEquals(10, exec("CQMEntitlement", "purchaseOffer", "").error());
    }

    @Test
    public void contextPlugin() throws Exception {
        // "offline" is the sample's collection to keep on the device; this test's own call entitles its product.
        _server.grantEntitlement("com.briviza.portfolio.offline");
        openArticle();

        JSONObject info = exec("CQMContext", "getInfo").object();
        assertEquals("article", info.getString("type"));
        assertEquals("welcome", info.getJSONObject("entity").getJSONObject("metadata").getString("entityName"));
        assertEquals("home", info.getJSONObject("collection").getJSONObject("metadata").getString("entityName"));
        assertEquals("more", info.getJSONObject("nextEntity").getJSONObject("metadata").getString("entityName"));
        assertTrue(info.isNull("previousEntity"));
        JSONObject location = exec("CQMContext", "getContentLocation").object();
        assertEquals(0, location.getInt("pageNumber"));
        assertEquals(1, location.getInt("totalPageCount"));

        JSONObject article = exec("CQMContext", "getEntity", "welcome", "article", false).object();
        assertEquals("Welcome to the Portfolio", article.getJSONObject("metadata").getString("title"));
        JSONObject more = exec("CQMContext", "getEntity", "more", "collection", false).object();
        assertEquals("More to Read", more.getJSONObject("metadata").getString("title"));
        // The view's first page of elements, with what getNextPage needs; a version that is no longer current is refused.
        JSONObject home = info.getJSONObject("collection");
        String homeVersion = home.getJSONObject("metadata").getString("version");
        JSONObject children = exec("CQMContext", "getChildren", home.getString("id"), homeVersion, JSONObject.NULL).object();
        assertEquals("welcome", children.getJSONArray("entities").getJSONObject(0).getJSONObject("metadata").getString("entityName"));
        assertEquals(home.getString("id"), children.getString("parentId"));
        JSONObject nextPage = exec("CQMContext", "getNextPage", home.getString("id"), homeVersion, JSONObject.NULL).object();
        assertFalse(nextPage.getBoolean("hasNextPage"));
        assertEquals(children.getJSONArray("entities").length(), nextPage.getJSONArray("entities").length());
        assertEquals(73, exec("CQMContext", "getChildren", home.getString("id"), "0", JSONObject.NULL).error());
        Answer thumbnail = exec("CQMContext", "getThumbnailImage", 100, 100, article.getString("id"));
        assertTrue(String.valueOf(thumbnail.message), thumbnail.isOk() && ((String) thumbnail.message).startsWith("file:"));
        // Background images belong to collections; the article has no social sharing image. An unknown id is not found.
        assertEquals(11, exec("CQMContext", "getBackgroundImage", 100, 100, article.getString("id")).error());
        assertEquals(50, exec("CQMContext", "getSocialSharingImage", 100, 100, article.getString("id")).error());
        assertEquals(40, exec("CQMContext", "getBackgroundImage", 100, 100, "no-such-entity").error());

        Answer offline = exec("CQMContext", "getEntity", "offline", "collection", false);
        assertTrue(String.valueOf(offline.message), offline.isOk());
        JSONArray entitlements = (JSONArray) exec("CQMContext", "getEntitlementInfo", new JSONArray()
                .put(new JSONArray().put("collection").put("more")).put(new JSONArray().put("collection").put("offline"))).message;
        assertEquals(2, entitlements.length());
        for (int i = 0; i < entitlements.length(); i++) {
            // A collection without product ids holds no entitlement.
            JSONObject entitlement = entitlements.getJSONObject(i);
            assertEquals(entitlement.getString("entityName").equals("offline"), entitlement.getBoolean("isEntitled"));
        }
        // A collection the device does not know is left out of the answer.
        assertEquals(0, ((JSONArray) exec("CQMContext", "getEntitlementInfo", new JSONArray()
                .put(new JSONArray().put("collection").put("no-such-view"))).message).length());

        JSONObject status = exec("CQMContext", "getEntityStatus", "offline", "collection").object();
        assertTrue(status.getBoolean("isSavable"));
        assertEquals(0, status.getInt("downloadState"));
        // Saved: the answer comes once the collection is downloaded.
        JSONObject saved = exec("CQMContext", "saveEntity", "offline", "collection", true).object();
        assertEquals(100, saved.getInt("downloadPercent"));
        assertEquals("offline", saved.getJSONObject("rawEntity").getJSONObject("metadata").getString("entityName"));
        assertEquals(3, exec("CQMContext", "getEntityStatus", "offline", "collection").object().getInt("downloadState"));
        JSONArray savedEntities = (JSONArray) exec("CQMContext", "getSavedEntities").message;
        assertEquals(1, savedEntities.length());
        assertEquals(saved.getJSONObject("rawEntity").getString("id"), savedEntities.getJSONObject(0).getString("id"));
        assertTrue(exec("CQMContext", "archiveEntity", "offline", "collection").isOk());
        assertEquals(0, ((JSONArray) exec("CQMContext", "getSavedEntities").message).length());

        assertEquals(71, exec("CQMContext", "getEntity", "grid", "layout", false).error());
    }
}
