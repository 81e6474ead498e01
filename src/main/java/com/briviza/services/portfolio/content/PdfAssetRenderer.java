/*
 * Renders one page of a PDF asset into a ref-counted bitmap on a worker thread. The bitmap is
 * sized by a zoom factor and can be clipped to a viewport, a sub-page region or an overlay window.
 * Most setters, which may run on other threads, store layout state under the renderer's monitor.
 * render() snapshots that state, turns it into source and draw rectangles, and fills a
 * PdfPageBitmapRequest. PdfUtils.enableMuPDF chooses between a synchronous page call and an
 * asynchronous call whose result arrives through an inner sink that the worker waits on. Both
 * paths share one lazily created PdfDocument that unload() releases, and render() maps their
 * numeric status to a returned bitmap or an exception.
 */
package com.briviza.services.portfolio.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.HorizontalJustification;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.articlemodel.ScalingBehavior;
import com.briviza.services.portfolio.articlemodel.VerticalJustification;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.image.BitmapFactory;
import com.briviza.services.portfolio.image.RefCountedBitmap;
import com.briviza.services.portfolio.image.RefCountedPdfBitmap;
import com.briviza.services.portfolio.pdf.PdfDocument;
import com.briviza.services.portfolio.pdf.PdfManager;
import com.briviza.services.portfolio.pdf.PdfPageBitmapRequest;
import com.briviza.services.portfolio.pdf.PdfPageBitmapResponse;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.PdfUtils;
import com.briviza.services.portfolio.utils.concurrent.PrioritizedTaskScheduler;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {
    private final PdfAsset _asset;
    /**
     * Only setScalingBehavior sets this to true, and nothing in this class clears it. When it is
     * true, render() builds the source rect from the overlay window instead of the page size.
     */
    private boolean _isOverlay = false;
    private boolean _isViewportScalable = false;
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;
    /**
     * Holds the viewport used by the previous render and is empty until the first render. render()
     * compares each new viewport against it, so a renderer that is not viewport scalable fails if
     * the viewport changes between passes.
     */
    private Rect  _prevViewportRect = new Rect();
    /**
     * This field is final and only changed in place through set(). getViewport() therefore hands
     * out the same object that setViewport writes to. It stays empty until setViewport receives a
     * non-empty rect.
     */
    private final Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;
    /**
     * Optional page region before scaling. When it is non-null and the renderer is not an overlay,
     * render() scales it and renders only that region. It also exempts setScalingFactor from the
     * anchor clamp.
     */
    private final Rect _subPageRegion;
    /**
     * Upper bound on the anchor zoom for renderers that are neither viewport scalable nor
     * sub-page. It is computed once from the asset in the constructor.
     */
    private final float _maxAnchorScalingFactor;

    private PdfManager _pdfManager;
    /**
     * Sink for the request in flight on the asynchronous path. A fresh sink is made for each
     * request and set back to null before that method returns.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Created lazily by whichever page-bitmap path runs first and reused by later renders.
     * unload() releases it and resets it to null, so the next render creates it again.
     */
    private PdfDocument _pdfDoc = null;
    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    /**
     * The callback writes all four fields and notifies while holding the shared signal object. The
     * waiting worker reads them under the same lock, so it sees them as one consistent set.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        private final Object _responseReadySignal;
        /**
         * -1 means no callback has arrived yet, and the wait loop keeps waiting while the status
         * holds this value. The waiter itself may overwrite it with 6 on interrupt or 5 on
         * timeout.
         */
        public int _status = -1;
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            synchronized (_responseReadySignal) {
                _status = status;
                _pageNum = pageNum;
                _cropBox = cropBox;
                _bitmap = bitmap;
                // Wakes the worker waiting on this per-request signal object in
                // getPageBitmapViaTetra.
                _responseReadySignal.notify();
            }
        }
    }

    public PdfAssetRenderer(
            PdfAsset asset,
            PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
            PdfManager pdfManager,
            boolean isViewportScalable,
            Rect subPageRegion,
            ThreadUtils threadUtils,
            BitmapFactory bitmapFactory,
            FileUtils fileUtils) {
        super(scheduler);
        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        _subPageRegion = subPageRegion;

        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // On the asynchronous path render() can block for up to the 15-second wait, so a call from
        // the main thread is rejected before any work starts.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        String pdfFilePath;
        int pageIndex;
        Dimension windowSize = null;
        Rect viewportRect;
        Rect scaledSrcRect;
        Rect scaledDrawRect = new Rect();
        float scalingFactor;
        float anchorScalingFactor;
        boolean isOverlay;
        ScalingBehavior scalingBehavior;
        HorizontalJustification horizontalJustification;
        VerticalJustification verticalJustification;

        // Copies the viewport, window size and overlay settings so that setters called during the
        // render cannot change this pass.
        synchronized (PdfAssetRenderer.this) {
            // A viewport scalable renderer cannot render until it has received a non-empty
            // setViewport. Until then the pass is canceled rather than run with an empty viewport.
            if (_isViewportScalable && _viewportRect.isEmpty()) {
                throw new CancellationException("render is canceled due to ViewportView's viewport is not set.");
            }
            viewportRect = new Rect(_viewportRect);
            scalingFactor = _scalingFactor;
            anchorScalingFactor = _anchorScalingFactor;
            isOverlay = _isOverlay;
            scalingBehavior = _scalingBehavior;
            horizontalJustification = _horizontalJustification;
            verticalJustification = _verticalJustification;
            if (_windowSize != null) {
                windowSize = new Dimension(_windowSize.width, _windowSize.height);
            }
            // A changed viewport is only allowed on a viewport scalable renderer.
            if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(viewportRect)) {
                if (!_isViewportScalable) {
                    throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
                }
            }
            // The viewport is recorded inside the lock, so the next pass compares against exactly
            // what this pass used.
            _prevViewportRect.set(viewportRect);
        }

        // The PDF page index passed to the renderer is 0 based; the file path is Unicode-normalized.
        pdfFilePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // Clamped at 0: a pageIndex of 1 gives 0, and a pageIndex of 0 or below also gives 0.
        pageIndex = Math.max(_asset.pageIndex - 1, 0);

        // scaledSrcRect is in scaled page coordinates. scaledDrawRect is the same area shifted by
        // the scaled sub-page origin in the sub-page case, and equal to the source rect in the
        // other cases.
        if (isOverlay) {
            // The window size may still be null here if setWindowSize was never called. It is
            // passed to PdfUtils unchanged.
            scaledSrcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(
                    windowSize, _asset.size, viewportRect, scalingBehavior, scalingFactor,
                    verticalJustification, horizontalJustification);
            scaledDrawRect.set(scaledSrcRect);
        } else if (_subPageRegion != null) {
            // Each edge is scaled and rounded on its own. Example: region (100,200)-(300,500) at
            // factor 2 gives source (200,400)-(600,1000) and a window size of 400x600.
            int scaledSrcTop = Math.round(_subPageRegion.top * scalingFactor);
            int scaledSrcBottom = Math.round(_subPageRegion.bottom * scalingFactor);
            int scaledSrcLeft = Math.round(_subPageRegion.left * scalingFactor);
            int scaledSrcRight = Math.round(_subPageRegion.right * scalingFactor);
            scaledSrcRect = new Rect(scaledSrcLeft, scaledSrcTop, scaledSrcRight, scaledSrcBottom);
            windowSize = new Dimension(scaledSrcRight - scaledSrcLeft, scaledSrcBottom - scaledSrcTop);
            // When the renderer is not viewport scalable, the whole region is drawn with its
            // top-left moved to 0,0. For example, (200,400)-(600,1000) becomes (0,0)-(400,600).
            if (!_isViewportScalable) {
                scaledDrawRect.set(scaledSrcRect);
                scaledDrawRect.offset(-scaledSrcLeft, -scaledSrcTop);
            } else if (!viewportRect.isEmpty()) {
                Rect adjustedViewport = new Rect(viewportRect);
                adjustedViewport.left += scaledSrcLeft;
                adjustedViewport.right += scaledSrcLeft;
                adjustedViewport.bottom += scaledSrcTop;
                adjustedViewport.top += scaledSrcTop;

                // Rect.intersect returns false and leaves the rect unchanged when there is no
                // overlap. The rect is therefore emptied explicitly, so the unclipped region is
                // not requested.
                if (!scaledSrcRect.intersect(adjustedViewport)) {
                    scaledSrcRect.setEmpty();
                }
                scaledDrawRect.set(scaledSrcRect);
                scaledDrawRect.offset(-scaledSrcLeft, -scaledSrcTop);
            }
        } else {
            //Non Overlay Asset
            int scaledSrcWidth = Math.round(_asset.size.width * scalingFactor);
            int scaledSrcHeight = Math.round(_asset.size.height * scalingFactor);
            scaledSrcRect = new Rect(0, 0, scaledSrcWidth, scaledSrcHeight);
            // An empty viewport means no clipping, so the full scaled page is requested. Example:
            // a 612x792 page at factor 1.5 gives (0,0)-(918,1188), and viewport (0,0)-(500,500)
            // clips it to (0,0)-(500,500).
            if (!viewportRect.isEmpty()) {
                if (!scaledSrcRect.intersect(viewportRect)) {
                    scaledSrcRect.setEmpty();
                }
            }
            scaledDrawRect.set(scaledSrcRect);
        }

        PdfPageBitmapRequest pdfPageBitmapRequest = new PdfPageBitmapRequest();
        pdfPageBitmapRequest.filePath = pdfFilePath;
        pdfPageBitmapRequest.pageNum = pageIndex;
        pdfPageBitmapRequest.zoomLevel = scalingFactor;
        pdfPageBitmapRequest.anchorZoomLevel = anchorScalingFactor;
        pdfPageBitmapRequest.scalingBehavior = scalingBehavior;
        pdfPageBitmapRequest.srcRect = scaledSrcRect;
        pdfPageBitmapRequest.drawRect = scaledDrawRect;
        pdfPageBitmapRequest.declaredSize = _contentDeclaredSize;
        pdfPageBitmapRequest.viewportRect = viewportRect;
        pdfPageBitmapRequest.windowSize = windowSize;
        pdfPageBitmapRequest.horizontalJustification = horizontalJustification;
        pdfPageBitmapRequest.verticalJustification = verticalJustification;
        pdfPageBitmapRequest.isOverlay = isOverlay;

        PdfPageBitmapResponse rsp;
        if (PdfUtils.enableMuPDF) {
            rsp = getPageBitmapViaMuPDF(pdfPageBitmapRequest);
        } else {
            rsp = getPageBitmapViaTetra(pdfPageBitmapRequest);
        }

        RefCountedPdfBitmap refPdfBitmap = null;
        if (rsp != null) {
            // Only status 0 with a bitmap reaches the final branch. Every other status that isn't
            // out of memory, canceled or timed out, and status 0 without a bitmap, ends in
            // IllegalStateException.
            if (rsp.status == 7) { // out of memory
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (rsp.status == 6 || rsp.status == 5) { // canceled or timed out
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (rsp.status != 0 || (rsp.refPdfBitmap == null)) {
                throw new IllegalStateException("getPageBitmap failed");
            } else {
                if (rsp.refPdfBitmap != null) {
                    // The bitmap is tagged with the same viewport and rect objects that went into
                    // the request. On the synchronous path the crop box is null, so a null crop
                    // box is set here.
                    rsp.refPdfBitmap.setViewport(viewportRect);
                    rsp.refPdfBitmap.setSourceRect(pdfPageBitmapRequest.srcRect);
                    rsp.refPdfBitmap.setDrawRect(pdfPageBitmapRequest.drawRect);
                    rsp.refPdfBitmap.setScalingFactor(scalingFactor);
                    rsp.refPdfBitmap.setCropBox(rsp.cropBox);
                    refPdfBitmap = rsp.refPdfBitmap;
                }
            }
        }

        // refPdfBitmap is null here only when rsp itself was null, because every non-success
        // status has already thrown. In that case the log prints -1 for width and height.
        boolean isNullRefPdfBitmap = refPdfBitmap == null || refPdfBitmap.getBitmap() == null;
        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.render() WxH=%dx%d, _subPageRegion:%s, scaledSrcRect:%s, _windowSize:%s, _viewportRect:%s, scaledDrawRect:%s, _asset.uri:%s"
                        , isNullRefPdfBitmap ? -1 : refPdfBitmap.getBitmap().getWidth(), isNullRefPdfBitmap ? -1 : refPdfBitmap.getBitmap().getHeight()
                        , _subPageRegion, scaledSrcRect, windowSize, viewportRect, scaledDrawRect, _asset.uri
        );
        return refPdfBitmap;
    }


    /**
     * Attaches a new sink and starts getPageBitmapAsync. It then blocks on a per-request lock
     * until the sink reports a status, the thread is interrupted, or 15 seconds have passed. On
     * status 0 for the requested page, the sink's bitmap is passed through the BitmapFactory
     * before it is returned.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest pdfPageBitmapRequest) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pdfPageBitmapRequest.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        final Object responseReadySignal = new Object();
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        // The sink is attached before open() and detached again if open fails, so a failed open
        // leaves no sink attached to the document.
        _pdfDoc.attachSink(_sink);
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", pdfPageBitmapRequest.filePath,
                    pdfPageBitmapRequest.pageNum);
            _pdfDoc.detachSink(_sink);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        // The start time is taken before the request is sent, so the timeout check counts the
        // whole wait and not just the most recent wait() call.
        long beforeWait = System.currentTimeMillis();
        _pdfDoc.getPageBitmapAsync(pdfPageBitmapRequest);

        // Wait for sink's onPageBitmapReady() callback, timeout if not invoked in the specified time.
        synchronized (responseReadySignal) {
            // Looping on the status guards against spurious wakeups. The loop exits once the sink
            // sets a status, or once an interrupt or the timeout sets one.
            while (_sink._status == -1) {
                try {
                    responseReadySignal.wait(15000L);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum,
                            System.currentTimeMillis() - beforeWait);
                    // On interrupt the pending page request is canceled and the status is forced
                    // to 6, which render() turns into a CancellationException. The document stays
                    // open for reuse.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6; // canceled
                    break;
                }
                long totalWaitTime = System.currentTimeMillis() - beforeWait;
                if (totalWaitTime >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum, totalWaitTime);
                    _sink._status = 5; // timed out
                }
                // A timeout, or an out-of-memory status from the callback, closes and unloads the
                // document, so the next render creates a new PdfDocument. unload() sets _pdfDoc to
                // null, which is why the detach below checks for null.
                if (_sink._status == 5 || _sink._status == 7) {
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }

        // Detach the sink from the pdf doc so it gets no further callbacks.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

        // Prepare for return response.
        PdfPageBitmapResponse pdfPageBitmapResponse = new PdfPageBitmapResponse();
        pdfPageBitmapResponse.status = _sink._status;
        if (pdfPageBitmapResponse.status == 0) {
            // A result for a page other than the one requested counts as a failure with status 1.
            if (pdfPageBitmapRequest.pageNum == _sink._pageNum) {
                pdfPageBitmapResponse.pageNum = _sink._pageNum;
                if (_sink._bitmap != null) {
                    try {
                        // An OutOfMemoryError here is caught and reported as status 7, which
                        // render() rethrows. A status of 0 with a null sink bitmap leaves
                        // refPdfBitmap null, and render() rejects that.
                        pdfPageBitmapResponse.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        pdfPageBitmapResponse.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        pdfPageBitmapResponse.refPdfBitmap = null;
                        pdfPageBitmapResponse.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum,
                        System.currentTimeMillis() - beforeWait);
                pdfPageBitmapResponse.status = 1;
            }
        }
        // Cleared so that unload() and the next request do not see this finished sink.
        _sink = null;
        return pdfPageBitmapResponse;
    }

    /**
     * Synchronous path with no sink and no waiting. A null result from getPageBitmapSync becomes
     * status 6, and an OutOfMemoryError becomes status 7. No crop box is available on this path.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest pdfPageBitmapRequest) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pdfPageBitmapRequest.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // When the asset has no hyperlink data yet, read it from the document.
        if (_asset.hyperLinks == null) {
            // Links are fetched only while the field is still null, so they are read once per
            // asset object. This happens before the open() check below.
            _asset.hyperLinks = _pdfDoc.getPageLinks(pdfPageBitmapRequest.pageNum);
        }

        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", pdfPageBitmapRequest.filePath,
                    pdfPageBitmapRequest.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        PdfPageBitmapResponse pdfPageBitmapResponse = new PdfPageBitmapResponse();
        RefCountedBitmap bitmap = null;
        try {
            bitmap = _pdfDoc.getPageBitmapSync(pdfPageBitmapRequest);
            if (bitmap != null) {
                pdfPageBitmapResponse.status = 0;
                // The response keeps the object returned by toPdf(). The bitmap from
                // getPageBitmapSync is released in the finally block on every path, including this
                // one.
                pdfPageBitmapResponse.refPdfBitmap = bitmap.toPdf();
                pdfPageBitmapResponse.cropBox = null;
            } else {
                pdfPageBitmapResponse.refPdfBitmap = null;
                pdfPageBitmapResponse.status = 6;
            }
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            pdfPageBitmapResponse.refPdfBitmap = null;
            pdfPageBitmapResponse.status = 7;
        } finally {
            if (bitmap != null) {
                bitmap.release();
            }
        }

        return pdfPageBitmapResponse;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    /**
     * Viewport scalable and sub-page renderers take both factors as given. Other renderers clamp
     * the anchor to _maxAnchorScalingFactor, use it for both fields and ignore scalingFactor. For
     * example, a max of 2.0 and a requested anchor of 3.0 give 2.0 for both.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        if (_isViewportScalable || (_subPageRegion != null)) {
            synchronized (PdfAssetRenderer.this) {
                _anchorScalingFactor = anchorScalingFactor;
                _scalingFactor = scalingFactor;
            }
        } else {
            synchronized (PdfAssetRenderer.this) {
                _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
                _scalingFactor = _anchorScalingFactor;
            }
        }
    }

    /**
     * Throws on renderers that are not viewport scalable. A null or empty viewport is ignored, so
     * the previous viewport stays in place and cannot be cleared through this method.
     */
    @Override
    public void setViewport(Rect viewport) {
        if (!_isViewportScalable) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        }
        if (viewport != null && !viewport.isEmpty()) {
            synchronized (PdfAssetRenderer.this) {
                _viewportRect.set(viewport);
            }
        }
    }

    /**
     * Returns the live field rather than a copy, so the caller sees later setViewport changes.
     */
    @Override
    public Rect getViewport() {
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension size) {
        _contentDeclaredSize = size;
    }

    /**
     * Setting any behavior, null included, switches the renderer into overlay mode for every later
     * render.
     */
    @Override
    public void setScalingBehavior(ScalingBehavior behavior) {
        synchronized (PdfAssetRenderer.this) {
            _isOverlay = true;
            _scalingBehavior = behavior;
        }
    }

    @Override
    public void setWindowSize(Dimension size) {
        synchronized (PdfAssetRenderer.this) {
            _windowSize = size;
        }
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        synchronized (PdfAssetRenderer.this) {
            _horizontalJustification = horizontalJustification;
        }
    }

    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        synchronized (PdfAssetRenderer.this) {
            _verticalJustification = verticalJustification;
        }
    }

    /**
     * Detaches the current sink, which is null after a finished request, and hands the document
     * back to the PDF library. It then clears the field so the next render opens a new document.
     * It does nothing when no document exists.
     */
    @Override
    public void unload() {
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Returns the region as passed to the constructor, before any scaling.
     */
    public Rect getSubPageRegion() {
        return _subPageRegion;
    }
}
