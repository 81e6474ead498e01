/*
 * Stand-in for the MuPDF renderer library, which no registry serves. A plain stand-in that lets
 * the project's code run: pages are drawn by the platform's android.graphics.pdf.PdfRenderer;
 * links are not read.
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * One open PDF file. Methods are synchronized: the renderer has at most one page open at a time.
 */
public class MuPDFCore
{
    private PdfRenderer _renderer;

    /**
     * Opens the file; throws if it cannot be read as a PDF.
     */
    public MuPDFCore(final Context context, final String path) throws Exception
    {
        final ParcelFileDescriptor fileDescriptor =
                ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        try
        {
            // The renderer owns the descriptor from here and closes it in close().
            _renderer = new PdfRenderer(fileDescriptor);
        }
        catch (IOException | RuntimeException e)
        {
            fileDescriptor.close();
            throw e;
        }
        catch (LinkageError e)
        {
            // The platform renderer's native part is missing (e.g. on a JVM test host).
            fileDescriptor.close();
            throw new IOException("The platform PDF renderer is unavailable.", e);
        }
    }

    public synchronized int countPages()
    {
        return _renderer == null ? 0 : _renderer.getPageCount();
    }

    /**
     * @return no links: the stand-in does not read a page's links.
     */
    public synchronized LinkInfo[] getPageLinks(final int page)
    {
        return new LinkInfo[0];
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page, scaled to pageW x pageH
     * pixels, into the top left of the bitmap. A page gets a white background; an overlay keeps a
     * transparent one so that what lies under it shows.
     */
    public synchronized void drawPage(final Bitmap bitmap, final int page, final int pageW, final int pageH,
            final int patchX, final int patchY, final int patchW, final int patchH, final boolean isOverlay)
    {
        if (_renderer == null)
        {
            throw new IllegalStateException("Document is closed.");
        }

        bitmap.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);

        final Rect clip = new Rect(0, 0, Math.min(patchW, bitmap.getWidth()), Math.min(patchH, bitmap.getHeight()));
        if (clip.isEmpty())
        {
            return;
        }

        final PdfRenderer.Page pdfPage = _renderer.openPage(page);
        try
        {
            final Matrix matrix = new Matrix();
            matrix.setScale((float) pageW / pdfPage.getWidth(), (float) pageH / pdfPage.getHeight());
            matrix.postTranslate(-patchX, -patchY);
            pdfPage.render(bitmap, clip, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
        finally
        {
            pdfPage.close();
        }
    }

    /**
     * Closes the document; the core is unusable afterwards.
     */
    public synchronized void onDestroy()
    {
        if (_renderer != null)
        {
            _renderer.close();
            _renderer = null;
        }
    }
}
