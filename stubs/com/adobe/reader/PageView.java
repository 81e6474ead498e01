/*
 * Stand-in for the Adobe Reader PDF rendering library (native), which no registry serves. A plain
 * stand-in that lets the project's code run: it has no native renderer, so JNIInitializer
 * reports that it could not load and the app keeps to its other PDF path.
 */
package com.adobe.reader;

import com.briviza.services.portfolio.pdf.PdfPageBitmapRequest;
import com.briviza.services.portfolio.pdf.TetraPdfDocument;

/**
 * Renders pages of one document, answering through the document's onPageBitmapReady.
 */
public class PageView
{
    /**
     * Status reported for a request the stand-in cannot render.
     */
    private static final int STATUS_FAILED = 1;

    private final TetraPdfDocument _document;

    public PageView(final TetraPdfDocument document)
    {
        _document = document;
    }

    /**
     * Opening needs the native renderer, which the stand-in lacks: the document stays unopened and
     * the request is answered as failed.
     */
    public void openDocument(final PdfPageBitmapRequest request)
    {
        _document.onPageBitmapReady(STATUS_FAILED, request.pageNum, null, null);
    }

    public void getPageBitmap(final PdfPageBitmapRequest request)
    {
        _document.onPageBitmapReady(STATUS_FAILED, request.pageNum, null, null);
    }

    /**
     * Nothing is pending: every request is answered at once.
     */
    public void cancelGetPageBitmap()
    {
    }

    public void closeDocument()
    {
    }
}
