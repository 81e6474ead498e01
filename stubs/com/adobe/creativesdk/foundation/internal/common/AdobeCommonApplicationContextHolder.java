/*
 * Stand-in for the Creative SDK foundation library (sign-in), which no registry serves. A plain
 * stand-in that lets the project's code run; it reaches no sign-in service.
 */
package com.adobe.creativesdk.foundation.internal.common;

import android.content.Context;

/**
 * Holds the application context for the library.
 */
public class AdobeCommonApplicationContextHolder
{
    private static final AdobeCommonApplicationContextHolder _sharedHolder = new AdobeCommonApplicationContextHolder();

    private volatile Context _applicationContext;

    private AdobeCommonApplicationContextHolder()
    {
    }

    public static AdobeCommonApplicationContextHolder getSharedApplicationContextHolder()
    {
        return _sharedHolder;
    }

    public void setApplicationContext(final Context context)
    {
        _applicationContext = context;
    }
}
