/*
 * Stand-in for the MuPDF renderer library, which no registry serves. A plain stand-in that lets
 * the project's code run: pages are drawn by the platform's android.graphics.pdf.PdfRenderer (a
 * blank page where the platform has none); links are read from the file's link annotations.
 */
package com.adobe.mupdf;

/**
 * A link to a URL.
 */
public class LinkInfoExternal extends LinkInfo
{
    public final String url;

    public LinkInfoExternal(final float left, final float top, final float right, final float bottom, final String url)
    {
        super(left, top, right, bottom);
        this.url = url;
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + url;
    }
}
