/*
 * Stand-in for the Adobe Mobile analytics SDK, which no registry serves. A plain stand-in that
 * lets the project's code run: it keeps its settings in memory and logs hits through
 * android.util.Log instead of sending them.
 */
package com.adobe.mobile;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Analytics hits: states, actions and the install referrer.
 */
public final class Analytics
{
    private Analytics()
    {
    }

    /**
     * @return null: the tracking identifier is assigned by the analytics server, which is not
     *         reached here.
     */
    public static String getTrackingIdentifier()
    {
        return null;
    }

    public static void trackState(final String state, final Map<String, Object> contextData)
    {
        Config.hit("state " + state, contextData);
    }

    public static void trackAction(final String action, final Map<String, Object> contextData)
    {
        Config.hit("action " + action, contextData);
    }

    /**
     * Logs the "referrer" extra of an install referrer broadcast.
     */
    public static void processReferrer(final Context context, final Intent intent)
    {
        Config.hit("referrer", intent == null ? null : intent.getStringExtra("referrer"));
    }
}
