/*
 * Stand-in for Google Play services (GCM push), which no registry serves. A plain stand-in that
 * lets the project's code run: Play services are reported present, a token is made on the device
 * and kept for the install, topics are accepted; no push server is reached.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Instance identity: hands out the push token of this install, made on the device on first request.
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
     * @return the token for the sender and scope, the same for the life of the install
     */
    public synchronized String getToken(final String authorizedEntity, final String scope, final Bundle options) throws IOException
    {
        final SharedPreferences tokens = _context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        final String key = authorizedEntity + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null)
        {
            token = UUID.randomUUID().toString();
            tokens.edit().putString(key, token).apply();
        }
        return token;
    }
}
