/*
 * Stand-in for the Google Play in-app billing service, which no registry serves. A plain
 * stand-in that lets the project's code run: it answers unpaid. It knows no products and holds no
 * purchases unless a test's own call adds them; nothing can be bought through it. Nothing in the
 * app binds it: a test binds it itself.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Billing service answering from in-memory tables that only tests fill.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub
{
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String TYPE_INAPP = "inapp";
    private static final String TYPE_SUBS = "subs";

    /** SKU details JSON by product id. */
    private static final Map<String, JSONObject> _skuDetails = new LinkedHashMap<>();

    /** Purchases by package name and product id. */
    private static final Map<String, Purchase> _purchases = new LinkedHashMap<>();

    private static int _orderCount = 0;

    private static final class Purchase
    {
        final String productId;
        final String type;
        final String json;
        final String signature;

        Purchase(final String productId, final String type, final String json, final String signature)
        {
            this.productId = productId;
            this.type = type;
            this.json = json;
            this.signature = signature;
        }
    }

    @Override
    public int isBillingSupported(final int apiVersion, final String packageName, final String type)
    {
        return apiVersion >= 3 && isKnownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * Answers the details of the requested products that a test registered with the same type;
     * others are left out, as a store leaves out unknown products.
     */
    @Override
    public Bundle getSkuDetails(final int apiVersion, final String packageName, final String type,
            final Bundle skusBundle)
    {
        final Bundle result = new Bundle();
        final int check = checkRequest(apiVersion, type);
        if (check != RESULT_OK || skusBundle == null || !skusBundle.containsKey("ITEM_ID_LIST"))
        {
            result.putInt("RESPONSE_CODE", check != RESULT_OK ? check : RESULT_DEVELOPER_ERROR);
            return result;
        }

        final ArrayList<String> details = new ArrayList<>();
        synchronized (InAppBillingStandIn.class)
        {
            for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            {
                final JSONObject sku = _skuDetails.get(productId);
                if (sku != null && type.equals(sku.optString("type")))
                {
                    details.add(sku.toString());
                }
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * Never hands out a purchase screen, so nothing is ever bought here: an owned product answers
     * ITEM_ALREADY_OWNED, a registered one USER_CANCELED (no buyer can complete a purchase), any
     * other ITEM_UNAVAILABLE.
     */
    @Override
    public Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type,
            final String developerPayload)
    {
        int response = checkRequest(apiVersion, type);
        if (response == RESULT_OK)
        {
            synchronized (InAppBillingStandIn.class)
            {
                final JSONObject details = _skuDetails.get(sku);
                if (_purchases.containsKey(purchaseKey(packageName, sku)))
                {
                    response = RESULT_ITEM_ALREADY_OWNED;
                }
                else if (details != null && type.equals(details.optString("type")))
                {
                    response = RESULT_USER_CANCELED;
                }
                else
                {
                    response = RESULT_ITEM_UNAVAILABLE;
                }
            }
        }
        final Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", response);
        return result;
    }

    /**
     * Answers the package's purchases of the given type, all in one page (no continuation token).
     */
    @Override
    public Bundle getPurchases(final int apiVersion, final String packageName, final String type,
            final String continuationToken)
    {
        final Bundle result = new Bundle();
        final int check = checkRequest(apiVersion, type);
        result.putInt("RESPONSE_CODE", check);
        if (check != RESULT_OK)
        {
            return result;
        }

        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<String> data = new ArrayList<>();
        final ArrayList<String> signatures = new ArrayList<>();
        synchronized (InAppBillingStandIn.class)
        {
            final String prefix = packageName + "/";
            for (Map.Entry<String, Purchase> entry : _purchases.entrySet())
            {
                final Purchase purchase = entry.getValue();
                if (entry.getKey().startsWith(prefix) && type.equals(purchase.type))
                {
                    items.add(purchase.productId);
                    data.add(purchase.json);
                    signatures.add(purchase.signature);
                }
            }
        }
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    /**
     * For tests only: makes a product known to the store, as getSkuDetails then describes it.
     *
     * @param type "inapp" or "subs"
     */
    public static synchronized void registerSkuForTests(final String productId, final String type, final String price,
            final long priceAmountMicros, final String priceCurrencyCode, final String title, final String description)
    {
        try
        {
            final JSONObject sku = new JSONObject();
            sku.put("productId", productId);
            sku.put("type", type);
            sku.put("price", price);
            sku.put("price_amount_micros", priceAmountMicros);
            sku.put("price_currency_code", priceCurrencyCode);
            sku.put("title", title);
            sku.put("description", description);
            _skuDetails.put(productId, sku);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * For tests only: records a completed one-time ("inapp") purchase of the product by the
     * package, which getPurchases then returns. The signature is the Base64 SHA-256 digest of the
     * purchase JSON: the stand-in holds no store signing key.
     *
     * @return the purchase JSON
     */
    public static synchronized String addPurchaseForTests(final String packageName, final String productId)
    {
        try
        {
            final JSONObject purchase = new JSONObject();
            purchase.put("orderId", String.format("STANDIN.%05d", ++_orderCount));
            purchase.put("packageName", packageName);
            purchase.put("productId", productId);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", "");
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            final String json = purchase.toString();
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            _purchases.put(purchaseKey(packageName, productId),
                    new Purchase(productId, TYPE_INAPP, json, Base64.getEncoder().encodeToString(digest)));
            return json;
        }
        catch (JSONException | NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For tests only: forgets every registered product and purchase.
     */
    public static synchronized void resetForTests()
    {
        _skuDetails.clear();
        _purchases.clear();
        _orderCount = 0;
    }

    private static int checkRequest(final int apiVersion, final String type)
    {
        if (apiVersion < 3)
        {
            return RESULT_BILLING_UNAVAILABLE;
        }
        return isKnownType(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
    }

    private static boolean isKnownType(final String type)
    {
        return TYPE_INAPP.equals(type) || TYPE_SUBS.equals(type);
    }

    private static String purchaseKey(final String packageName, final String productId)
    {
        return packageName + "/" + productId;
    }
}
