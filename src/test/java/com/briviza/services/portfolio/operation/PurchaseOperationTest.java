package com.briviza.services.portfolio.operation;

import android.app.AlertDialog;
import android.content.ComponentName;

import com.android.vending.billing.InAppBillingStandIn;
import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.entitlement.Entitlement;
import com.briviza.services.portfolio.entitlement.EntitlementException;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.purchasing.PurchasingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A purchase from the app's screen through PurchasingService and PurchaseOperation, against the billing stand-in,
 * which this test binds as the Play store's billing service. The stand-in sells nothing; each of its answers becomes
 * the error the operation states, and a product it reports as owned has its receipt posted to the entitlement
 * service of the replacement, which refuses it.
 */
public class PurchaseOperationTest extends AppTest {

    private static final String MEMBERS = "com.briviza.portfolio.members";

    private CollectionActivity _activity;
    private PurchasingService _purchasingService;

    @Before
    public void bindBillingStandIn() {
        InAppBillingStandIn.resetForTests();
        shadowOf(MainApplication.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new InAppBillingStandIn());
        _activity = launch().get();
        _purchasingService = MainApplication.getApplication().getApplicationGraph().get(PurchasingService.class);
    }

    private EntitlementException purchaseFails(String productId) {
        final PurchaseOperation operation = _purchasingService.purchase(_activity, productId);
        waitFor("the purchase of " + productId, operation::isDone);
        assertEquals(OperationState.FAILED, operation.getState());
        return (EntitlementException) operation.getThrowable();
    }

    @Test
    public void storeAnswersMapToTheirErrors() {
        // Unknown to the store.
        assertEquals(ViewerExceptionCode.PRODUCT_NOT_AVAILABLE, purchaseFails(MEMBERS).getErrorCode());

        // Known, but nobody completes the purchase screen.
        InAppBillingStandIn.registerSkuForTests(MEMBERS, "inapp", "$1.99", 1990000, "USD", "Members' Edition", "Members");
        assertEquals(ViewerExceptionCode.PAYMENT_CANCELLED, purchaseFails(MEMBERS).getErrorCode());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ownedProductReceiptIsPostedAndRefused() {
        InAppBillingStandIn.registerSkuForTests(MEMBERS, "inapp", "$1.99", 1990000, "USD", "Members' Edition", "Members");
        InAppBillingStandIn.addPurchaseForTests(_activity.getPackageName(), MEMBERS);

        // The project holds no store key, so the service can't verify the receipt.
        assertEquals(ViewerExceptionCode.PROJECT_CONFIGURATION, purchaseFails(MEMBERS).getErrorCode());
        AlertDialog alert = waitFor("the alert", ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(_activity.getString(R.string.alert_missing_shared_secret), shadowOf(alert).getMessage().toString());

        Entitlement entitlement = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class)
                .getExistingEntitlement(Collections.singletonList(MEMBERS));
        assertFalse(entitlement != null && entitlement.isEntitlement());
    }
}
