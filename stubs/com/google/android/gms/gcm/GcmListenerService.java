/*
 * Stand-in for Google Play services (GCM push), which no registry serves. A plain stand-in that
 * lets the project's code run: Play services are reported present, a token is made on the device
 * and kept for the install, topics are accepted; no push server is reached.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives push messages. Each intent started on the service is one message: its extras are the
 * message data, its "from" extra the sender, handed to {@link #onMessageReceived}.
 */
public abstract class GcmListenerService extends Service
{
    public void onMessageReceived(final String from, final Bundle data)
    {
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            final String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }
}
