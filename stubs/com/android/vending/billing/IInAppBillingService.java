/*
 * Stand-in for the Google Play in-app billing service interface (AIDL, version 3), which no
 * registry serves. A plain stand-in that lets the project's code run: the interface and its Stub
 * for a service in the same process; InAppBillingStandIn is the only implementation.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * In-app billing calls. Results come back in Bundles under "RESPONSE_CODE" and the keys of each
 * call.
 */
public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * @param skusBundle holds the product ids under "ITEM_ID_LIST"
     * @return "DETAILS_LIST": one SKU details JSON per known product
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * @return "BUY_INTENT": the PendingIntent of the purchase screen, when the response is OK
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * @return "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"
     *         and, when more follow, "INAPP_CONTINUATION_TOKEN"
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Base of a service implementation, returned from its onBind.
     */
    abstract class Stub extends Binder implements IInAppBillingService
    {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the service itself when the binder is one in this process; for any other binder
         *         a service whose every call fails with RemoteException, since the stand-in speaks
         *         no cross-process protocol; null for null
         */
        public static IInAppBillingService asInterface(final IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService)
            {
                return (IInAppBillingService) local;
            }
            return new Unreachable(binder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }

    /**
     * A billing service in another process, which the stand-in cannot call.
     */
    final class Unreachable implements IInAppBillingService
    {
        private final IBinder _binder;

        Unreachable(final IBinder binder)
        {
            _binder = binder;
        }

        @Override
        public IBinder asBinder()
        {
            return _binder;
        }

        @Override
        public int isBillingSupported(final int apiVersion, final String packageName, final String type)
                throws RemoteException
        {
            throw unreachable();
        }

        @Override
        public Bundle getSkuDetails(final int apiVersion, final String packageName, final String type,
                final Bundle skusBundle) throws RemoteException
        {
            throw unreachable();
        }

        @Override
        public Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku,
                final String type, final String developerPayload) throws RemoteException
        {
            throw unreachable();
        }

        @Override
        public Bundle getPurchases(final int apiVersion, final String packageName, final String type,
                final String continuationToken) throws RemoteException
        {
            throw unreachable();
        }

        private static RemoteException unreachable()
        {
            return new RemoteException("Billing service in another process: not supported by the stand-in");
        }
    }
}
