/*
 * Stand-in for Google Play services (GCM push), which no registry serves. A plain stand-in that
 * lets the project's code run: Play services are reported present, a token is made on the device
 * and kept for the install, topics are accepted; no push server is reached.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Topic subscriptions.
 */
public class GcmPubSub
{
    private GcmPubSub()
    {
    }

    public static GcmPubSub getInstance(final Context context)
    {
        return new GcmPubSub();
    }

    /**
     * Accepts the subscription: topic messages reach the app through GcmListenerService.
     */
    public void subscribe(final String registrationToken, final String topic, final Bundle extras) throws IOException
    {
    }
}
