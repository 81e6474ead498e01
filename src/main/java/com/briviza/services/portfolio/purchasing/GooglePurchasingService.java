/*
 * Implements the purchasing operations against the Google Play in-app billing service, API version
 * 3, through a bound remote interface. Each billing call first runs bindIfNotBound under
 * _bindLock, which binds on demand and waits for the connection callback to publish
 * _billingService. Product and receipt queries are synchronous calls whose Bundle results are
 * decoded by getResponseCodeFromIntentOrBundle. A purchase instead launches the Play buy activity
 * and blocks on _purchaseLock until handleActivityResult delivers the matching result or
 * cancelPurchases wakes it; the request code, result code and result Intent fields carry that
 * hand-off between threads. Most failures are logged and turned into a null return rather than
 * thrown.
 */
package com.briviza.services.portfolio.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.android.vending.billing.IInAppBillingService;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A Google Play in-app purchasing service.
 */
public class GooglePurchasingService extends PurchasingService
{
    /**
     * Shared by all instances; it supplies a fresh request code for each purchase, so that an
     * unrelated activity result is unlikely to match the pending one.
     */
    private static final Random _random = new Random();

    // The amount of time to wait to bind a In App Purchase service
    static int BIND_WAIT_TIMEOUT = 5000;

    /**
     * Application-wide context, used both to bind the billing service and to supply the package
     * name passed to every billing call.
     */
    Context _appContext = MainApplication.getAppContext();
    /**
     * Guards _billingService. onServiceConnected publishes under it and notifies, and
     * bindIfNotBound waits on it. Callers hold it across each remote call, so
     * onServiceDisconnected cannot clear the reference between the bind check and its use.
     */
    private final Object _bindLock = new Object();

    /**
     * Monitor for the purchase hand-off: doPurchase waits on it after launching the buy activity,
     * and handleActivityResult or cancelPurchases notify it. It is separate from the superclass's
     * private lock of the same name.
     */
    private final Object _purchaseLock = new Object();

    /**
     * The billing service interface.
     */
    private IInAppBillingService _billingService = null;

    /**
     * The request code for the pending buy intent.
     */
    private int _pendingRequestCode = -1;

    /**
     * The result code for an activity result on the pending request code.
     */
    private int _activityResultCode = -1;

    /**
     * The data returned by the in-app purchase activity.
     */
    private Intent _activityData = null;

    /**
     * The billing service connection.
     */
    private final ServiceConnection _serviceConnection = new ServiceConnection()
    {
        /**
         * Called when the service is connected to.
         */
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");

            // Publishing the reference and notifying both happen under _bindLock, so a thread
            // parked in bindIfNotBound's wait sees the new reference once it wakes.
            synchronized (_bindLock)
            {
                // Wraps the raw binder in the typed proxy used for every later billing call.
                _billingService = getInAppBillingService(iBinder);

                // Ensure both v3 billing and subscriptions are supported
                try
                {
                    // The support checks only log. A non-OK answer leaves _billingService set, so
                    // later calls still proceed and fail on their own.
                    Response response = Response.fromInt(_billingService.isBillingSupported(3,
                    _appContext.getPackageName(), Product.Type
                                                                                   .SINGLE.toString()
                                                        ));
                    if (response != Response.OK)
                    {
                        DpsLog.e(DpsLogCategory.PURCHASING,
                                 "v3 in-app billing not supported. Response: %s", response);
                    }
                    else
                    {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
                    }

                    response = Response.fromInt(_billingService.isBillingSupported(3,
                    _appContext.getPackageName(), Product.Type
                                                                                          .SUBSCRIPTION.toString
                                                                                          ()
                                                               ));
                    if (response != Response.OK)
                    {
                        DpsLog.e(DpsLogCategory.PURCHASING,
                                 "v3 subscriptions not supported. Response: %s", response);
                    }
                    else
                    {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
                    }
                }
                catch (final RemoteException e)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, e,
                             "Error while checking for billing support.");
                }

                // Notifies even when the support checks threw, so the waiting binder wakes at once
                // instead of sitting out the full timeout.
                _bindLock.notifyAll();
            }
        }

        /**
         * Called when the remote service is disconnected.
         */
        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");
            synchronized (_bindLock)
            {
                // Clearing it under the lock makes the next billing call rebind through
                // bindIfNotBound.
                _billingService = null;
            }
        }
    };

    /**
     * Get an IInAppBillingService instance
     */
    IInAppBillingService getInAppBillingService(IBinder binder)
    {
        // Package-visible seam that turns the binder into the interface proxy; a subclass can
        // override it to return a different implementation.
        return IInAppBillingService.Stub.asInterface(binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Product> getProducts(final List<String> productIds)
    {
        try
        {
            // Request details for the products in chunks of 20
            final int chunkSize = 20;
            // Ceiling division. For 45 ids: 45/20 = 2, plus 1 for the remainder 5, gives 3 chunks
            // covering [0,20), [20,40) and [40,45). An empty list gives 0 chunks, so an empty
            // product list is returned without binding.
            final int numChunks = (productIds.size() / chunkSize) + ((productIds.size() % chunkSize >
                                                                      0) ? 1
                                                                         : 0);
            final List<Product> products = new ArrayList<Product>();

            for (int chunk = 0; chunk < numChunks; ++chunk)
            {
                final Bundle skusBundle = new Bundle();
                final int currPos = chunk * chunkSize;
                final int chunkEnd = Math.min(currPos + chunkSize, productIds.size());
                // The copy is needed because putStringArrayList takes an ArrayList, while subList
                // returns only a view of the caller's list.
                final ArrayList<String> chunkItemIds = new ArrayList<>(productIds.subList(currPos,
                                                                                          chunkEnd))
                        ;

                skusBundle.putStringArrayList("ITEM_ID_LIST", chunkItemIds);

                final Bundle result;
                // Binding and the remote call share one lock hold, so the reference that
                // bindIfNotBound checked is the one used.
                synchronized (_bindLock)
                {
                    bindIfNotBound();
                    result = _billingService.getSkuDetails(3,
                                                           _appContext.getPackageName(),
                                                           Product.Type.SINGLE.toString(),
                                                           skusBundle
                                                          );
                }

                // Check status
                final Response response = getResponseCodeFromIntentOrBundle(result);
                if (response != Response.OK)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING,
                             "getSkuDetails() failed with response %s", response);
                    // A failed chunk discards the products gathered from earlier chunks, and the
                    // whole call reports null.
                    return null;
                }

                // Get the details list
                if (!result.containsKey("DETAILS_LIST"))
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
                    return null;
                }
                final ArrayList<String> responseList = result.getStringArrayList("DETAILS_LIST");
                // An empty list is only logged; the loop below adds nothing and the next chunk
                // still runs.
                if (responseList.isEmpty())
                {
                    DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
                }

                // Iterate and create each product
                for (final String thisResponse : responseList)
                {
                    try
                    {
                        final Product product = new Product(thisResponse);
                        DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", product);
                        products.add(product);
                    }
                    catch (IOException e)
                    {
                        // A product that fails to parse is skipped, while the rest of the same
                        // chunk is still returned.
                        DpsLog.e(DpsLogCategory.PURCHASING, e,
                                 "Error parsing product from getSkuDetails JSON: %s", thisResponse);
                    }
                }
            }

            return products;
        }
        catch (final RemoteException e)
        {
            // This also covers bind failures, since bindIfNotBound reports both timeout and
            // interruption as RemoteException.
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PurchaseResponse doPurchase(final DpsActivity fromActivity, final String productId)
    {
        // Cancel any pending purchases
        cancelPurchases();

        // The response is filled from getBuyIntent and later from the activity result; receipt
        // stays null unless a successful result parses.
        PurchaseResponse purchase = new PurchaseResponse();

        try
        {
            final PendingIntent buyIntent;

            // Get buy intent
            synchronized (_bindLock)
            {
                bindIfNotBound();
                DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", productId);
                // Always requests a one-time product type ("inapp") with an empty developer
                // payload; subscriptions are never bought here.
                final Bundle result =
                        _billingService.getBuyIntent(
                                3, _appContext
                                        .getPackageName(),
                                productId, Product.Type.SINGLE.toString(),
                                "" // developer payload
                                                    );

                // Check status
                purchase.response = getResponseCodeFromIntentOrBundle(result);
                if (purchase.response != Response.OK)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING,
                             "getBuyIntent() for %s failed with response %s",
                             productId, purchase.response);
                    // A non-OK buy-intent response is returned inside the PurchaseResponse rather
                    // than as null, so callers can tell, for example, ITEM_ALREADY_OWNED apart
                    // from a service failure.
                    return purchase;
                }

                buyIntent = result.getParcelable("BUY_INTENT");
            }

            // nextInt(0xFFFF) yields 0 to 65534 and never -1, so a live purchase never matches the
            // idle value that cancelPurchases sets.
            _pendingRequestCode = _random.nextInt(0xFFFF);

            // Start intent and wait for it to complete
            synchronized (_purchaseLock)
            {
                DpsLog.d(DpsLogCategory.PURCHASING, "Starting buy intent for %s. Request code: %s",
                         productId, _pendingRequestCode);
                // Launching inside _purchaseLock matters. handleActivityResult must take the same
                // lock to notify, so its notification cannot run before wait() has released the
                // lock, and the result is not lost.
                fromActivity.startIntentSenderForResult(buyIntent.getIntentSender(),
                                                        _pendingRequestCode, new Intent(), 0, 0,
                                                        0);
                try
                {
                    // Blocks the calling thread until notified, so this method must not run on the
                    // thread that delivers handleActivityResult.
                    _purchaseLock.wait();
                }
                catch (InterruptedException e)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Purchase wait interrupted");
                    return null;
                }
            }

            // Process the activity result
            if (_activityData == null)
            {
                // Also reached when cancelPurchases did the waking, because it clears
                // _activityData before notifying; a cancelled or superseded purchase therefore
                // yields null.
                DpsLog.e(DpsLogCategory.PURCHASING, "Null data in purchase activity result for %s",
                         productId);
                return null;
            }
            // Reads the response code from the result Intent's extras; a missing code counts as
            // OK.
            purchase.response = getResponseCodeFromIntentOrBundle(_activityData);
            final String purchaseData = _activityData.getStringExtra("INAPP_PURCHASE_DATA");
            final String signature = _activityData.getStringExtra("INAPP_DATA_SIGNATURE");
            // A receipt needs both an OK activity result and an OK billing response. For example,
            // RESULT_OK with ITEM_ALREADY_OWNED falls to the next branch and returns that response
            // with no receipt.
            if (_activityResultCode == Activity.RESULT_OK && purchase.response == Response.OK)
            {
                DpsLog.d(DpsLogCategory.PURCHASING, "Got successful purchase response for %s",
                         productId);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data: %s", purchaseData);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature: %s", signature);
                if (purchaseData != null && signature != null)
                {
                    // Attempt to parse the receipt
                    try
                    {
                        purchase.receipt = new Receipt(purchaseData, signature);
                    }
                    catch (IOException e)
                    {
                        DpsLog.e(DpsLogCategory.PURCHASING, e,
                                 "Error parsing purchase data JSON: %s", purchaseData);
                        return null;
                    }
                }
                else
                {
                    DpsLog.e(DpsLogCategory.PURCHASING,
                             "Null purchase data or signature for %s",
                             productId);
                    return null;
                }
            }
            else if (_activityResultCode == Activity.RESULT_OK)
            {
                DpsLog.e(DpsLogCategory.PURCHASING, "Purchase result not OK. Response: %s",
                         purchase.response);
            }
            else if (_activityResultCode == Activity.RESULT_CANCELED)
            {
                // A user cancel returns the PurchaseResponse with whatever code the Intent
                // carried, not null.
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase cancelled. Response: %s",
                         purchase.response);
            }
            else
            {
                DpsLog.e(DpsLogCategory.PURCHASING,
                         "Unknown purchase activity result: %s, response: %s",
                         _activityResultCode, purchase.response);
            }
        }
        catch (final RemoteException e)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;
        }
        catch (IntentSender.SendIntentException e)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service intent error");
            return null;
        }

        return purchase;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleActivityResult(final int requestCode, final int resultCode,
                                        final Intent data)
    {
        // Ignore unless purchasing
        if (requestCode != _pendingRequestCode)
        {
            // While idle the pending code is -1, so unrelated activity results are dropped
            // quietly; only mismatches during a purchase get logged.
            if (_pendingRequestCode != -1)
            {
                DpsLog.d(DpsLogCategory.PURCHASING,
                         "Disregarding activity result %s: expected %s",
                         requestCode, _pendingRequestCode);
            }

            return false;
        }

        // Store result code and data and wake purchase thread
        DpsLog.d(DpsLogCategory.PURCHASING, "Waking pending purchase with result %s", requestCode);
        // Written before taking the lock. The waiting thread reads them only after reacquiring
        // _purchaseLock on waking, which happens after this block releases it, so the writes are
        // visible.
        _activityResultCode = resultCode;
        _activityData = data;
        synchronized (_purchaseLock)
        {
            _purchaseLock.notifyAll();
        }

        // True tells the caller that this result was consumed by the pending purchase.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelPurchases()
    {
        synchronized (_purchaseLock)
        {
            // Resets to idle values, then wakes any waiting doPurchase, which finds null data and
            // returns null. doPurchase calls this first, so starting a new purchase abandons any
            // purchase still waiting.
            _pendingRequestCode = -1;
            _activityResultCode = -1;
            _activityData = null;
            _purchaseLock.notifyAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Receipt> getReceipts()
    {
        // A null token asks for the first page; each later page uses the token returned by the
        // previous one.
        String continuationToken = null;
        final List<Receipt> receipts = new ArrayList<Receipt>();

        try
        {
            do
            {
                final Bundle result;
                synchronized (_bindLock)
                {
                    bindIfNotBound();
                    // Only one-time products ("inapp") are listed; subscription purchases are not
                    // queried.
                    result = _billingService.getPurchases(3,
                                                          _appContext.getPackageName(),
                                                          Product.Type.SINGLE.toString(),
                                                          continuationToken);
                }

                // Check status
                final Response response = getResponseCodeFromIntentOrBundle(result);
                if (response != Response.OK)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING,
                             "getPurchases() failed with response %s",
                             response);
                    // A failed page returns null and discards receipts already collected from
                    // earlier pages.
                    return null;
                }

                // Get the items
                if (!result.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                    !result.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                    !result.containsKey("INAPP_DATA_SIGNATURE_LIST"))
                {
                    DpsLog.e(DpsLogCategory.PURCHASING,
                             "getPurchases() response doesn't contain required fields.");
                    return null;
                }
                final ArrayList<String> productIds = result
                        .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                final ArrayList<String> purchaseDataList = result
                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                final ArrayList<String> signatureList = result
                        .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                continuationToken = result.getString("INAPP_CONTINUATION_TOKEN");

                DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", productIds);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", purchaseDataList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", signatureList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);

                // The data and signature lists are index-aligned, so entry i of each forms one
                // receipt; the product id list is only logged.
                for (int i = 0; i < purchaseDataList.size(); ++i)
                {
                    final String purchaseData = purchaseDataList.get(i);
                    final String signature = signatureList.get(i);

                    // Attempt to parse the receipt
                    try
                    {
                        final Receipt receipt = new Receipt(purchaseData, signature);
                        receipts.add(receipt);
                    }
                    catch (IOException e)
                    {
                        DpsLog.e(DpsLogCategory.PURCHASING, e,
                                 "Error parsing purchase data JSON: %s", purchaseData);
                        // Skip this one
                    }
                }

                // If there's a continuation token, do it again to get the rest
            }
            while (!Strings.isNullOrEmpty(continuationToken));
        }
        catch (final RemoteException e)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;
        }

        // An empty list means the query succeeded but found no parseable purchases.
        return receipts;
    }

    /**
     * Binds to the purchasing service if not already bound.
     *
     * @throws RemoteException Thrown if it cannot bind.
     */
    private void bindIfNotBound() throws RemoteException
    {
        // Callers already hold _bindLock; Java monitors are reentrant, so this nested acquire does
        // not block.
        synchronized (_bindLock)
        {
            // An existing connection is reused, so binding happens only on first use or after a
            // disconnect.
            if (_billingService == null)
            {
                final Intent intent = new Intent(
                        "com.android.vending.billing.InAppBillingService.BIND");
                // setPackage limits resolution of the bind intent to the Play Store package. Newer
                // Android versions reject implicit service intents that name no package.
                intent.setPackage("com.android.vending");
                _appContext.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);

                try
                {
                    // wait releases _bindLock, letting onServiceConnected run and notify. It waits
                    // at most BIND_WAIT_TIMEOUT ms (5000), and a timeout looks the same as a
                    // notify, hence the null check below.
                    _bindLock.wait(BIND_WAIT_TIMEOUT);
                }
                catch (InterruptedException e)
                {
                    // Interruption is reported as RemoteException, so callers' existing catch
                    // blocks handle it like any other billing failure.
                    throw new RemoteException("_billingService bind interrupted");
                }

                // Check to see what happened after waiting
                if (_billingService == null)
                {
                    // Must have timed out
                    throw new RemoteException("_billingService bind timed out");
                }
            }
        }
    }

    /**
     * Gets the response code from the data Intent or Bundle for calls to various billing methods.
     */
    private Response getResponseCodeFromIntentOrBundle(final Object data)
    {
        final String context;
        final Object rcObj;

        // Takes Object so one helper serves both the Bundle results of remote calls and the
        // activity-result Intent.
        if (data instanceof Intent)
        {
            context = "Intent";
            rcObj = ((Intent) data).getExtras().get("RESPONSE_CODE");
        }
        else if (data instanceof Bundle)
        {
            context = "Bundle";
            rcObj = ((Bundle) data).get("RESPONSE_CODE");
        }
        else
        {
            throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }

        final Response response;

        // A missing response code is treated as OK
        if (rcObj == null)
        {
            DpsLog.w(DpsLogCategory.PURCHASING,
                     "%s with no response code, assuming OK (known issue)",
                     context);
            response = Response.OK;
        }
        else if (rcObj instanceof Integer)
        {
            // fromInt throws IllegalArgumentException for a code not in Response, and that
            // exception propagates to the caller.
            response = Response.fromInt((Integer) rcObj);
        }
        else if (rcObj instanceof Long)
        {
            // A Long is narrowed to int before the lookup; for example, 7L becomes 7, which maps
            // to ITEM_ALREADY_OWNED.
            response = Response.fromInt((int) (long) (Long) rcObj);
        }
        else
        {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s",
                     context, rcObj.getClass().getName());
            // Any other type is an unchecked failure, which none of the billing methods here
            // catch.
            throw new RuntimeException(
                    "Unexpected type for " + context + " response code: " + rcObj.getClass()
                            .getName());
        }

        return response;
    }
}
