/*
 * Stand-in for the MuPDF renderer library, which no registry serves. A plain stand-in that lets
 * the project's code run: pages are drawn by the platform's android.graphics.pdf.PdfRenderer (a
 * blank page where the platform has none); links are read from the file's link annotations.
 */
package com.adobe.mupdf;

import android.graphics.RectF;

/**
 * A hyperlink on a page: its rectangle in page coordinates, and a rectangle the caller may set
 * after scaling it.
 */
public abstract class LinkInfo
{
    public final RectF rect;
    public RectF scaledRect;

    protected LinkInfo(final float left, final float top, final float right, final float bottom)
    {
        rect = new RectF(left, top, right, bottom);
        scaledRect = null;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{rect=" + rect + ", scaledRect=" + scaledRect + "}";
    }
}
