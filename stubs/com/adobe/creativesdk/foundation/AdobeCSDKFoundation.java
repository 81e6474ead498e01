/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation;

import android.content.Context;
import android.util.Log;

import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

/**
 * Entry point the application calls once at start.
 */
public final class AdobeCSDKFoundation
{
    private static final String TAG = "AdobeCSDKFoundation";

    private AdobeCSDKFoundation()
    {
    }

    /**
     * Records the application context. The application is expected to supply its client
     * credentials by implementing {@link IAdobeAuthClientCredentials}.
     */
    public static void initializeCSDKFoundation(final Context context)
    {
        final Context appContext = context.getApplicationContext();
        AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(appContext);
        if (!(appContext instanceof IAdobeAuthClientCredentials))
        {
            Log.w(TAG, "The application does not implement IAdobeAuthClientCredentials.");
        }
    }
}
