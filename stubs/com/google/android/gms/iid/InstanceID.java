/*
 * Stand-in for Google Play services (GCM push), which no registry serves. A plain stand-in that
 * lets the project's code run: Play services are reported missing and no push server is reached.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Instance identity: hands out push tokens, which only the push server can issue.
 */
public class InstanceID
{
    private final Context _context;

    private InstanceID(final Context context)
    {
        _context = context;
    }

    public static InstanceID getInstance(final Context context)
    {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * @throws IOException always: no push server can be reached to issue a token
     */
    public String getToken(final String authorizedEntity, final String scope, final Bundle options) throws IOException
    {
        throw new IOException("SERVICE_NOT_AVAILABLE: no push server for " + _context.getPackageName()
                + " (sender " + authorizedEntity + ", scope " + scope + ")");
    }
}
