/*
 * Gives the proofing service its system services, notification builder and mDNS socket listener
 * through one injectable singleton, so the service neither looks these up nor constructs them
 * itself.
 */
package com.briviza.services.portfolio.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.support.v4.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A set of utilities for proofing.
 */
@Singleton
public class ProofingUtils {
    /**
     * The ProofingUtils adapter calls this constructor to build the single instance.
     */
    @Inject
    public ProofingUtils() {
        // Dagger
    }

    public NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NsdManager getNsdManager(Context context) {
        return (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public NotificationCompat.Builder createNotificationBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    /**
     * Each call builds a new listener on the given socket; the caller must run it on its own
     * thread, because accept and readLine block.
     */
    public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(ServerSocket socket, String deviceName) {
        return new MDnsSocketListenerRunnable(socket, deviceName);
    }
}
