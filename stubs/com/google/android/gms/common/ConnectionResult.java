/*
 * Stand-in for Google Play services (GCM push), which no registry serves. A plain stand-in that
 * lets the project's code run: Play services are reported present, a token is made on the device
 * and kept for the install, topics are accepted; no push server is reached.
 */
package com.google.android.gms.common;

/**
 * Result codes of the Play services check.
 */
public final class ConnectionResult
{
    public static final int SUCCESS = 0;

    private ConnectionResult()
    {
    }
}
