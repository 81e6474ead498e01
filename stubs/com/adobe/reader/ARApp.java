/*
 * Stand-in for the Adobe Reader PDF rendering library (native), which no registry serves. A plain
 * stand-in that lets the project's code run: it has no native renderer, so JNIInitializer
 * reports that it could not load and the app keeps to its other PDF path.
 */
package com.adobe.reader;

import android.content.Context;

import com.briviza.services.portfolio.image.BitmapPool;

import javax.inject.Inject;

/**
 * Library-wide state. It is among the application graph's static injections, so it takes the
 * app's bitmap pool from the graph.
 */
public final class ARApp
{
    /**
     * The app's bitmap pool, set by the graph's static injection at start.
     */
    @Inject
    static BitmapPool _appBitmapPool;

    private static Context _appContext = null;
    private static final ARBitmapPool _bitmapPool = new ARBitmapPool();

    private ARApp()
    {
    }

    public static synchronized void init(final Context context)
    {
        _appContext = context.getApplicationContext();
    }

    public static ARBitmapPool getBitmapPool()
    {
        return _bitmapPool;
    }
}
