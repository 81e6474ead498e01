/*
 * Stand-in for the MuPDF renderer library, which no registry serves. A plain stand-in that lets
 * the project's code run: pages are drawn by the platform's android.graphics.pdf.PdfRenderer (a
 * blank page where the platform has none); links are read from the file's link annotations.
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
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One open PDF file. Methods are synchronized: the renderer has at most one page open at a time.
 */
public class MuPDFCore
{
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

    private PdfRenderer _renderer;
    private boolean _open = true;
    /**
     * The links of each page, in page coordinates with the origin at the top left, read from the
     * file's plain (uncompressed) objects.
     */
    private final List<LinkInfo[]> _pageLinks = new ArrayList<LinkInfo[]>();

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
            // The platform renderer's native part is missing (e.g. on a JVM test host): pages are
            // counted from the file and drawn blank.
            fileDescriptor.close();
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r"))
        {
            final byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            readPages(new String(bytes, StandardCharsets.ISO_8859_1));
        }
        catch (RuntimeException e)
        {
            // An object this plain reader cannot read (e.g. a number given by reference): no links.
            _pageLinks.clear();
        }
        if (_renderer == null && _pageLinks.isEmpty())
        {
            throw new IOException("No pages found in " + path);
        }
    }

    /**
     * Reads the page tree from the catalog, and each page's link annotations: a URI action gives
     * a LinkInfoExternal, a destination page a LinkInfoInternal.
     */
    private void readPages(final String pdf)
    {
        final Map<String, String> objects = new HashMap<String, String>();
        final Matcher object = OBJECT.matcher(pdf);
        while (object.find())
        {
            objects.put(object.group(1), object.group(2));
        }
        final List<String> pages = new ArrayList<String>();
        final Matcher root = Pattern.compile("/Root\\s+(\\d+)").matcher(pdf);
        if (root.find())
        {
            addPages(objects, first(objects.get(root.group(1)), "/Pages\\s+(\\d+)"), pages);
        }
        for (final String page : pages)
        {
            final String[] box = first(objects.get(page), "/MediaBox\\s*\\[([^\\]]*)\\]").trim().split("\\s+");
            final float top = box.length == 4 ? Float.parseFloat(box[3]) : 0f;
            final List<LinkInfo> links = new ArrayList<LinkInfo>();
            final Matcher annotation = REFERENCE.matcher(first(objects.get(page), "/Annots\\s*\\[([^\\]]*)\\]"));
            while (annotation.find())
            {
                final String body = objects.get(annotation.group(1));
                final String[] rect = first(body, "/Rect\\s*\\[([^\\]]*)\\]").trim().split("\\s+");
                if (body == null || !body.contains("/Link") || rect.length != 4)
                {
                    continue;
                }
                final float left = Float.parseFloat(rect[0]);
                final float bottom = top - Float.parseFloat(rect[1]);
                final float right = Float.parseFloat(rect[2]);
                final float upper = top - Float.parseFloat(rect[3]);
                final String uri = first(body, "/URI\\s*\\(([^)]*)\\)");
                final int target = pages.indexOf(first(body, "/D(?:est)?\\s*\\[\\s*(\\d+)"));
                if (!uri.isEmpty())
                {
                    links.add(new LinkInfoExternal(left, Math.min(upper, bottom), right, Math.max(upper, bottom), uri));
                }
                else if (target >= 0)
                {
                    links.add(new LinkInfoInternal(left, Math.min(upper, bottom), right, Math.max(upper, bottom), target));
                }
            }
            _pageLinks.add(links.toArray(new LinkInfo[links.size()]));
        }
    }

    private static void addPages(final Map<String, String> objects, final String node, final List<String> pages)
    {
        final String body = objects.get(node);
        if (body == null || !body.contains("/Kids"))
        {
            if (body != null && !pages.contains(node))
            {
                pages.add(node);
            }
            return;
        }
        final Matcher kid = REFERENCE.matcher(first(body, "/Kids\\s*\\[([^\\]]*)\\]"));
        while (kid.find())
        {
            addPages(objects, kid.group(1), pages);
        }
    }

    /**
     * The first group of the pattern in the text, or "".
     */
    private static String first(final String text, final String pattern)
    {
        final Matcher matcher = Pattern.compile(pattern).matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1) : "";
    }

    public synchronized int countPages()
    {
        return !_open ? 0 : _renderer != null ? _renderer.getPageCount() : _pageLinks.size();
    }

    /**
     * @return the links of the page, none for a page the file's plain objects do not show.
     */
    public synchronized LinkInfo[] getPageLinks(final int page)
    {
        return page >= 0 && page < _pageLinks.size() ? _pageLinks.get(page) : new LinkInfo[0];
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page, scaled to pageW x pageH
     * pixels, into the top left of the bitmap. A page gets a white background; an overlay keeps a
     * transparent one so that what lies under it shows.
     */
    public synchronized void drawPage(final Bitmap bitmap, final int page, final int pageW, final int pageH,
            final int patchX, final int patchY, final int patchW, final int patchH, final boolean isOverlay)
    {
        if (!_open)
        {
            throw new IllegalStateException("Document is closed.");
        }

        bitmap.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);
        if (_renderer == null)
        {
            return;
        }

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
        _open = false;
        if (_renderer != null)
        {
            _renderer.close();
            _renderer = null;
        }
    }
}
