/*
 * Stand-in for Google Play services (GCM push), which no registry serves. A plain stand-in that
 * lets the project's code run: Play services are reported missing and no push server is reached.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Topic subscriptions, held by the push server.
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
     * @throws IOException always: no push server can be reached
     */
    public void subscribe(final String registrationToken, final String topic, final Bundle extras) throws IOException
    {
        throw new IOException("SERVICE_NOT_AVAILABLE: cannot subscribe to " + topic);
    }
}
