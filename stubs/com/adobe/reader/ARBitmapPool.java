/*
 * Stand-in for the Adobe Reader PDF rendering library (native), which no registry serves. A plain
 * stand-in that lets the project's code run: it has no native renderer, so JNIInitializer
 * reports that it could not load and the app keeps to its other PDF path.
 */
package com.adobe.reader;

/**
 * The renderer's bitmap pool.
 */
public class ARBitmapPool
{
    ARBitmapPool()
    {
    }

    /**
     * Told before each document is opened; the stand-in renders nothing, so it holds no bitmaps
     * to reset.
     */
    public void onNewPDFDocument()
    {
    }
}
