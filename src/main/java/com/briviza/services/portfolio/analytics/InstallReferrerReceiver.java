package com.briviza.services.portfolio.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.mobile.Analytics;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

/**
 * Receives the Install Referrer broadcast, and passes it along to Adobe's SDK
 * to process
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DpsLog.i(DpsLogCategory.ACQUISITION_TRACKING, "Install Referrer received.");
        // The whole intent goes to the Adobe Mobile SDK, which reads the referrer itself; nothing
        // is parsed here.
        Analytics.processReferrer(context,
            intent);
    }
}
