/*
 * Stand-in for the Adobe Mobile analytics SDK, which no registry serves. A plain stand-in that
 * lets the project's code run: it keeps its settings in memory and logs hits through
 * android.util.Log instead of sending them.
 */
package com.adobe.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Visitor identity.
 */
public final class Visitor
{
    private static final String PREFS = "ADBMobileStandIn";
    private static final String KEY_MARKETING_CLOUD_ID = "marketingCloudId";

    private static String _marketingCloudId = null;

    private Visitor()
    {
    }

    /**
     * @return an id made on first use and kept from then on (in the app's preferences once
     *         {@link Config#setContext} has run, else in memory)
     */
    public static synchronized String getMarketingCloudId()
    {
        if (_marketingCloudId == null)
        {
            final Context context = Config.getContext();
            final SharedPreferences prefs = context == null ? null
                    : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs == null ? null : prefs.getString(KEY_MARKETING_CLOUD_ID, null);
            if (id == null)
            {
                id = UUID.randomUUID().toString().replace("-", "");
                if (prefs != null)
                {
                    prefs.edit().putString(KEY_MARKETING_CLOUD_ID, id).apply();
                }
            }
            _marketingCloudId = id;
        }
        return _marketingCloudId;
    }
}
