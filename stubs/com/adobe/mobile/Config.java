/*
 * Stand-in for the Adobe Mobile analytics SDK, which no registry serves. A plain stand-in that
 * lets the project's code run: it keeps its settings in memory and logs hits through
 * android.util.Log instead of sending them.
 */
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Library settings, kept in memory for the life of the process.
 */
public final class Config
{
    static final String TAG = "ADBMobile";

    private static volatile Context _context = null;
    private static volatile int _smallIconResourceId = 0;
    private static volatile MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
    private static volatile boolean _debugLogging = false;
    private static volatile String _pushIdentifier = null;
    private static volatile Activity _lifecycleActivity = null;

    private Config()
    {
    }

    public static void setContext(final Context context)
    {
        _context = context == null ? null : context.getApplicationContext();
    }

    static Context getContext()
    {
        return _context;
    }

    public static void setSmallIconResourceId(final int resourceId)
    {
        _smallIconResourceId = resourceId;
    }

    public static MobilePrivacyStatus getPrivacyStatus()
    {
        return _privacyStatus;
    }

    public static void setPrivacyStatus(final MobilePrivacyStatus status)
    {
        _privacyStatus = status;
        debug("Privacy status: " + status);
    }

    public static void setDebugLogging(final Boolean debugLogging)
    {
        _debugLogging = debugLogging != null && debugLogging;
    }

    public static void setPushIdentifier(final String pushIdentifier)
    {
        _pushIdentifier = pushIdentifier;
        debug("Push identifier: " + pushIdentifier);
    }

    /**
     * @return null: the app sets no user identifier.
     */
    public static String getUserIdentifier()
    {
        return null;
    }

    public static void collectLifecycleData(final Activity activity)
    {
        _lifecycleActivity = activity;
        hit("lifecycle resume", activity == null ? null : activity.getClass().getSimpleName());
    }

    public static void pauseCollectingLifecycleData()
    {
        final Activity activity = _lifecycleActivity;
        _lifecycleActivity = null;
        hit("lifecycle pause", activity == null ? null : activity.getClass().getSimpleName());
    }

    /**
     * Logs a hit unless the user opted out; hits are never sent anywhere.
     */
    static void hit(final String kind, final Object data)
    {
        if (_privacyStatus == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT)
        {
            debug("Opted out, dropped " + kind + ": " + data);
            return;
        }
        Log.d(TAG, kind + ": " + data + " (status " + _privacyStatus + ", icon " + _smallIconResourceId
                + ", push id " + _pushIdentifier + ")");
    }

    static void debug(final String message)
    {
        if (_debugLogging)
        {
            Log.d(TAG, message);
        }
    }
}
