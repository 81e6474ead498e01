/*
 * Stand-in for Google Play services (GCM push), which no registry serves. A plain stand-in that
 * lets the project's code run: Play services are reported missing and no push server is reached.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Checks for Play services. None exist here, so the check answers SERVICE_MISSING.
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
        return ConnectionResult.SERVICE_MISSING;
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
