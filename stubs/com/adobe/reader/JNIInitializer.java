/*
 * Stand-in for the Adobe Reader PDF rendering library (native), which no registry serves. A plain
 * stand-in that lets the project's code run: it has no native renderer, so JNIInitializer
 * reports that it could not load and the app keeps to its other PDF path.
 */
package com.adobe.reader;

/**
 * Loads the native renderer.
 */
public final class JNIInitializer
{
    private JNIInitializer()
    {
    }

    /**
     * @return false: the stand-in has no native renderer to load.
     */
    public static boolean ensureInit(final String libraryPath)
    {
        return false;
    }
}
