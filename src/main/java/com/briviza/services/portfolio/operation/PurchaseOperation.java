/*
 * Buys one product through the store on behalf of an activity and turns the result into
 * entitlements. doWork() asks PurchasingService for the purchase and maps each failure response to
 * a ViewerExceptionCode and throws it. When the item is already owned, it recovers the receipt
 * from the store's receipt list. It then posts the receipt to EntitlementService, clears the
 * non-entitlement cache and refreshes entitlements for this product. Errors the user should see
 * are shown as dialogs on the UI thread through alert() before the exception propagates.
 */
package com.briviza.services.portfolio.operation;

import android.app.AlertDialog;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementException;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.purchasing.Receipt;
import com.briviza.services.portfolio.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class PurchaseOperation extends Operation<Void>
{
    //
    // Constructor
    //

    protected PurchaseOperation(String productId, DpsActivity activity)
    {
        // The same true argument that RefreshEntitlementsOperation labels
        // mayRunOnBackgroundThread.
        super(true);
        _productId = productId;
        _activity = activity;
    }

    //
    // Operation Implementation
    //

    @Override
    protected void doWork() throws Throwable
    {
        // Fails fast with a clear message when injection has not supplied the purchasing service.
        if (_purchasingService == null)
            throw new IllegalStateException("Attempting to purchase without a purchasing service");

        PurchasingService.PurchaseResponse response = _purchasingService.doPurchase(_activity, _productId);
        // A null response is reported as a store error.
        if (response == null)
            throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, "Null purchase response");

        // Only OK and ITEM_ALREADY_OWNED get past this block; every other response ends in an
        // EntitlementException. For example, USER_CANCELLED becomes PAYMENT_CANCELLED and is
        // thrown with no dialog.
        if ( (response.response != PurchasingService.Response.ITEM_ALREADY_OWNED) && (response.response != PurchasingService.Response.OK) )
        {
            // Failure cases
            ViewerExceptionCode viewerExceptionCode;
            if (response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
                viewerExceptionCode = ViewerExceptionCode.PRODUCT_NOT_AVAILABLE;
            else if (response.response == PurchasingService.Response.USER_CANCELLED)
                viewerExceptionCode = ViewerExceptionCode.PAYMENT_CANCELLED;
            else if (response.response == PurchasingService.Response.SERVICE_UNAVAILABLE)
                viewerExceptionCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
            else if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE)
            {
                viewerExceptionCode = ViewerExceptionCode.STORE_ERROR;
                // BILLING_UNAVAILABLE is the only failure response that also shows a dialog.
                alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
            }
            else
                viewerExceptionCode = ViewerExceptionCode.STORE_ERROR;

            // The message is the response's string form, so logs show which store response caused
            // the failure.
            throw new EntitlementException(viewerExceptionCode, response.response.toString());
        }

        // Item already owned: try to recover the receipt directly from the store
        if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
        {
            DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");

            // Takes the first receipt whose productId equals this product. A null list or no match
            // leaves response.receipt as the store returned it, which the check below then decides
            // on.
            List<Receipt> receipts = _purchasingService.getReceipts();
            if (receipts != null)
            {
                // Look for the one we want
                Receipt r = null;
                for (Receipt item : receipts)
                {
                    if (_productId.equals(item.productId))
                    {
                        r = item;
                        break;
                    }
                }

                if (r != null)
                {
                    response.receipt = r;
                    DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
                }
            }

            // Without any receipt there is nothing to post, so the user is alerted and the
            // operation fails as a store error.
            if (response.receipt == null)
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
                alert(MainApplication.getResourceString(R.string.alert_no_receipt));
                throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, response.response.toString());
            }
        }

        // Post the receipt. Entitlement service will do the bookkeeping
        try
        {
            // For OK this is the receipt the purchase returned; for ITEM_ALREADY_OWNED it is the
            // recovered receipt or the original one.
            _entitlementService.addReceipt(response.receipt);
        }
        catch (EntitlementException e)
        {
            // INVALID_PURCHASE and PROJECT_CONFIGURATION show the exception's own user-facing
            // text, and every other code shows the generic invalid-purchase text. The exception is
            // rethrown either way, so the operation still fails.
            switch(e.getErrorCode())
            {
                case INVALID_PURCHASE:
                case PROJECT_CONFIGURATION:
                    alert(e.getUserFacingErrorMessage());
                    break;
                default:
                    alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
                    break;
            }
            throw e;
        }
        catch (IOException e1)
        {
            // An IOException while posting gets the same generic dialog and is rethrown.
            alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
            throw e1;
        }

        // These are live updates, purge our in-memory cache
        _entitlementService.clearNonEntitlements();
        // The refresh covers a one-element list that holds only the purchased product id.
        String[] purchasedItemMaterialReferenceCodes = { _productId };
        _entitlementService.refreshEntitlements(Arrays.asList(purchasedItemMaterialReferenceCodes));
    }

    @Override
    protected String getThreadDescription()
    {
        // For product id "abc" this gives "product#abc".
        return "product#" + _productId;
    }

    //
    // Private Methods
    //

    private void alert(final String message)
    {
        // A null message, such as a missing user-facing error text, shows no dialog.
        if (message == null)
            return;

        // doWork() can run off the main thread, so the dialog is built and shown on the activity's
        // UI thread, where Android requires UI work to happen.
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A single OK button with a null listener, which just dismisses the dialog.
                new AlertDialog.Builder(_activity)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok, null)
                .show();
            }
        });
    }

    //
    // Private Members
    //

    private final String _productId;
    /**
     * Used both to start the store purchase flow and to host alert dialogs.
     */
    private final DpsActivity _activity;

    //
    // Injectables
    //

    @Inject PurchasingService _purchasingService;
    /**
     * Package-private so PurchaseOperation$$InjectAdapter can assign both fields; they stay null
     * until it does.
     */
    @Inject EntitlementService _entitlementService;
}
