/*
 * Stand-in for the Adobe Reader PDF rendering library (native), which no registry serves. A plain
 * stand-in that lets the project's code run: it has no native renderer, so JNIInitializer
 * reports that it could not load and the app keeps to its other PDF path.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Told when a requested page bitmap is ready. Status 0 means success; 5 timed out, 6 cancelled,
 * 7 out of memory; any other value is a failure.
 */
public interface IPdfDocumentAdviseSink
{
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
