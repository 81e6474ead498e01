/*
 * Stand-in for the MuPDF renderer library, which no registry serves. A plain stand-in that lets
 * the project's code run: pages are drawn by the platform's android.graphics.pdf.PdfRenderer (a
 * blank page where the platform has none); links are read from the file's link annotations.
 */
package com.adobe.mupdf;

/**
 * A link to a page of the same document (0-based page number).
 */
public class LinkInfoInternal extends LinkInfo
{
    public final int pageNumber;

    public LinkInfoInternal(final float left, final float top, final float right, final float bottom, final int pageNumber)
    {
        super(left, top, right, bottom);
        this.pageNumber = pageNumber;
    }

    @Override
    public String toString()
    {
        return super.toString() + " page " + pageNumber;
    }
}
