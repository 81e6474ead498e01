package com.briviza.services.portfolio.purchasing;

import android.content.Intent;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationOwner;
import com.briviza.services.portfolio.operation.OperationOwnerDelegate;
import com.briviza.services.portfolio.operation.PurchaseOperation;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

/**
 * Abstract class for a purchasing service.
 */
public abstract class PurchasingService implements OperationOwner {
    /**
     * Response codes.
     */
    public enum Response {
        /**
         * Success
         */
        OK(0),

        /**
         * User pressed back or canceled a dialog
         */
        USER_CANCELLED(1),

        /**
         * The billing service is unavailable
         */
        SERVICE_UNAVAILABLE(2),

        /**
         * Billing is unavailable
         */
        BILLING_UNAVAILABLE(3),

        /**
         * Requested product is not available for purchase
         */
        ITEM_UNAVAILABLE(4),

        /**
         * Invalid arguments provided to the API. This error can also indicate that the application
         * was not correctly signed or properly set up for in-app billing in Google Play, or does
         * not have the necessary permissions in its manifest
         */
        DEVELOPER_ERROR(5),

        /**
         * General error
         */
        ERROR(6),

        /**
         * Item you are attempting to purchase is already owned
         */
        ITEM_ALREADY_OWNED(7),

        /**
         * Item you are attempting to consume is not owned
         */
        ITEM_NOT_OWNED(8);

        private final int _response;

        Response(final int response) {
            _response = response;
        }

        public int toInt() {
            return _response;
        }

        public static Response fromInt(final int response) {
            for (Response b : Response.values()) {
                if (b.toInt() == response) {
                    return b;
                }
            }
            throw new IllegalArgumentException("Unknown response");
        }
    }

    /**
     * A record containing data from doPurchase()
     */
    public static class PurchaseResponse {
        /**
         * The response code
         */
        public Response response = null;

        /**
         * The receipt returned, if the response was successful
         */
        public Receipt receipt = null;
    }

    // The background executer.
    @Inject
    BackgroundExecutor _executor;

    @Inject
    OperationFactory _operationFactory;

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    private final Object _purchaseLock = new Object();

    /**
     * Constructor.
     */
    public PurchasingService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Gets a list of products that match the given product IDs.
     * 
     * @param productIds
     *            a list of product ids
     * @return A list of products matching the product ids
     */
    public abstract List<Product> getProducts(final List<String> productIds);

    /**
     * Performs a purchase of a single product from the operation's activity.
     * 
     * @param fromActivity
     *            The activity from which to launch the purchase UI.
     * @param productId
     *            The product to attempt to purchase.
     */
    public abstract PurchaseResponse doPurchase(final DpsActivity fromActivity, final String productId);

    /**
     * Cancels currently processing purchases.
     */
    public abstract void cancelPurchases();

    /**
     * Gets a list of all current active receipts.
     * 
     * @return A list of receipts or null if any request failed.
     */
    public abstract List<Receipt> getReceipts();

    /**
     * Handles the activity result from a purchase intent.
     * 
     * @param requestCode
     *            The request code.
     * @param resultCode
     *            The result code.
     * @param data
     *            The result data.
     * @return True if the response is handled, otherwise false;
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        return true;
    }

    /**
     * Starts a purchase of a single product from the operation's activity.
     * 
     * @param fromActivity
     *            The activity from which to launch the purchase UI.
     * @param productId
     *            The product to attempt to purchase.
     * @return A PurchaseOperation object (pending or running) for the purchase attempt.
     */
    public PurchaseOperation purchase(final DpsActivity fromActivity, final String productId) {
        synchronized (_purchaseLock) {
            // Reuse a purchase that is already under way
            PurchaseOperation purchaseOperation;
            final Operation<?> currentOperation = getCurrentStateChangingOperation();
            if (currentOperation instanceof PurchaseOperation) {
                purchaseOperation = (PurchaseOperation) currentOperation;
            } else {
                final Operation<?> newOperation = _operationFactory
                        .createPurchaseOperation(this, productId, fromActivity);

                try {
                    newOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                purchaseOperation = (PurchaseOperation) newOperation;
            }

            return purchaseOperation;
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(final Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(final Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(final ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
