/*
 * Stand-in for Google Play services (GCM push), which no registry serves. A plain stand-in that
 * lets the project's code run: Play services are reported present, a token is made on the device
 * and kept for the install, topics are accepted; no push server is reached.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Checks for Play services, which are part of the device: the check answers SUCCESS.
 */
public class GoogleApiAvailability
{
    private static final GoogleApiAvailability _instance = new GoogleApiAvailability();

    private GoogleApiAvailability()
    {
    }

    public static GoogleApiAvailability getInstance()
    {
        return _instance;
    }

    public int isGooglePlayServicesAvailable(final Context context)
    {
        return ConnectionResult.SUCCESS;
    }

    /**
     * @return false for every error: nothing here can install or enable Play services.
     */
    public boolean isUserResolvableError(final int errorCode)
    {
        return false;
    }

    /**
     * A dialog telling that Play services are unavailable; its button closes it.
     */
    public Dialog getErrorDialog(final Activity activity, final int errorCode, final int requestCode)
    {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
