package com.briviza.services.portfolio.collectionview.paywall;

import android.content.ComponentName;

import com.android.vending.billing.InAppBillingStandIn;
import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.CollectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class PaywallTest extends AppTest {

    @Before
    public void bindBillingStandIn() {
        shadowOf(MainApplication.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new InAppBillingStandIn());
        InAppBillingStandIn.registerSkuForTests("com.briviza.portfolio.members", "inapp", "$1.99", 1990000L, "USD",
                "Members' Edition", "Unlocks the members-only articles.");
    }

    @After
    public void resetBillingStandIn() {
        InAppBillingStandIn.resetForTests();
    }

    @Test
    public void explore() throws Exception {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        swipe(activity, 160, 420, 160, 120);
        android.widget.TextView t = waitForText(activity, "Members' Report");
        int[] loc = new int[2]; t.getLocationInWindow(loc); System.out.println("XDBG loc " + loc[1]);
        screenshot(activity, "x1");
        tap(activity, t);
        idle(5000);
        System.out.println("XDBG2 " + shownTexts(activity));
        screenshot(activity, "x2");
    }
}
