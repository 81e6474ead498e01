package com.briviza.services.portfolio.collectionview.paywall;

import android.app.Dialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.utils.DatabaseUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.ServicesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The protected article "members-only" (on the page "More to Read") behind its paywall: its offer, whose product id
 * comes from the services replacement and whose price from the billing stand-in, and a purchase from it. The stand-in
 * answers unpaid; only the test's own call records a purchase. Once a test grants the product, the article opens.
 */
public class PaywallTest extends ArticleAppTest {

    private static final String PRODUCT = "com.briviza.portfolio.members";

    /** The products the store was asked to sell. */
    private final List<String> _buyRequests = new ArrayList<String>();

    /** Binds the billing stand-in as the store, knowing the project's products as project.json lists them. */
    @Before
    public void bindStore() throws Exception {
        InAppBillingStandIn store = new InAppBillingStandIn() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                _buyRequests.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        };
        shadowOf(MainApplication.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        File project = new File(ServicesServer.DEFAULT_DATA_FOLDER, "5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71/project.json");
        JSONArray products = new JSONObject(new String(Files.readAllBytes(project.toPath()), StandardCharsets.UTF_8)).getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject sku = products.getJSONObject(i);
            InAppBillingStandIn.registerSkuForTests(sku.getString("productId"), sku.getString("type"), sku.getString("price"),
                    sku.getLong("price_amount_micros"), sku.getString("price_currency_code"), sku.getString("title"), sku.getString("description"));
        }
    }

    @After
    public void resetStore() {
        InAppBillingStandIn.resetForTests();
    }

    /** Taps the protected article's card on the second page of the top-level collection. */
    private CollectionActivity tapProtectedCard() {
        CollectionActivity activity = openMainScreen();
        // Its card is on the next page: swipe to it.
        TextView card = waitFor("the card on the next page", () -> {
            TextView text = findText(activity, "Members' Report");
            int[] location = new int[2];
            if (text != null) {
                text.getLocationInWindow(location);
            }
            if (text == null || location[0] < 0 || location[0] >= activity.getWindow().getDecorView().getWidth()) {
                swipe(activity, 280, 300, 40, 300);
                return null;
            }
            return text;
        });
        tap(activity, card);
        return activity;
    }

    /** Opens the protected article and waits for its offer. */
    private CollectionActivity openProtectedArticle() {
        CollectionActivity activity = tapProtectedCard();
        waitForText(activity, activity.getString(R.string.paywall_message, activity.getString(R.string.app_name)));
        waitForText(activity, "$1.99");
        return activity;
    }

    @Test
    public void grantedProductOpensTheArticle() {
        _server.grantEntitlement(PRODUCT);
        CollectionActivity activity = tapProtectedCard();

        // No paywall: the article's own page is downloaded and shown.
        waitFor("the article", () -> focusName(activity).endsWith("/members-only"));
        WebView page = loadPage(focusView(activity));
        Article article = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class).getLatestArticleByName("members-only");
        assertEquals(new File(article.getRoot(), "index.html"), new File(URI.create(shadowOf(page).getLastLoadedUrl())));
        assertNull(findText(activity, "Members' Edition"));
    }

    private TextView shownAlertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing()) ? (TextView) dialog.findViewById(android.R.id.message) : null;
    }

    @Test
    public void protectedArticleShowsThePaywallWithItsOfferAndSignIn() {
        CollectionActivity activity = openProtectedArticle();

        List<String> texts = shownTexts(activity);
        assertTrue(texts.toString(), texts.contains("The Members' Report"));
        assertTrue(texts.toString(), texts.contains("Members' Edition"));
        assertTrue(texts.toString(), texts.contains("Unlocks the members-only articles."));
        // The article's own page is not loaded behind the paywall.
        View paywall = findText(activity, "Members' Edition");
        while (!(paywall instanceof PaywallView)) {
            paywall = (View) paywall.getParent();
        }
        assertNull(findWebView((View) paywall.getParent()));

        tap(activity, findText(activity, activity.getString(R.string.paywall_sign_in)));
        waitFor("the sign-in dialog", () -> activity.getFragmentManager().findFragmentByTag("AuthDialog") != null);
    }

    @Test
    public void purchaseAnsweredUnpaidLeavesThePaywall() {
        CollectionActivity activity = openProtectedArticle();

        tap(activity, findText(activity, "Members' Edition"));
        waitFor("the store's answer", () -> _buyRequests.contains(PRODUCT));
        idle(1000);

        // A purchase the buyer did not complete shows nothing and sends no receipt.
        assertNull(shownAlertMessage());
        assertTrue(_server.getReceivedReceipts().isEmpty());
        assertTrue(findText(activity, "Members' Edition") != null);
    }

    @Test
    public void ownedPurchaseSendsItsReceiptToTheEntitlementService() throws Exception {
        String purchase = InAppBillingStandIn.addPurchaseForTests(MainApplication.getAppContext().getPackageName(), PRODUCT);
        CollectionActivity activity = openProtectedArticle();

        tap(activity, findText(activity, "Members' Edition"));
        TextView message = waitFor("the entitlement service's answer", this::shownAlertMessage);

        List<String> receipts = _server.getReceivedReceipts();
        assertEquals(1, receipts.size());
        JSONObject receipt = new JSONObject(receipts.get(0));
        assertEquals(purchase, receipt.getString("signedData"));
        assertTrue(receipt.getString("signature").length() > 0);
        // The service can't verify it (the project has no store key), which the app tells as the code does.
        assertEquals(activity.getString(R.string.alert_missing_shared_secret), message.getText().toString());
        assertTrue(findText(activity, "Members' Edition") != null);
    }

    private static View findWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
