/*
 * Stand-in for the MuPDF renderer library, which no registry serves. A plain stand-in that lets
 * the project's code run: pages are drawn by the platform's android.graphics.pdf.PdfRenderer (a
 * blank page where the platform has none); links are read from the file's link annotations.
 */
package com.adobe.mupdf;

/**
 * A link to a page of another document.
 */
public class LinkInfoRemote extends LinkInfo
{
    public final String fileSpec;
    public final int pageNumber;
    public final boolean newWindow;

    public LinkInfoRemote(final float left, final float top, final float right, final float bottom, final String fileSpec,
            final int pageNumber, final boolean newWindow)
    {
        super(left, top, right, bottom);
        this.fileSpec = fileSpec;
        this.pageNumber = pageNumber;
        this.newWindow = newWindow;
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + fileSpec + " page " + pageNumber + (newWindow ? " (new window)" : "");
    }
}
