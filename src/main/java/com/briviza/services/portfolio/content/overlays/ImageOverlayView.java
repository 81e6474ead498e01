/*
 * Displays one image overlay asset, either raster or PDF, within the overlay's bounds. When asset
 * scaling is requested, sizing and drawing are left entirely to AssetView. Otherwise the
 * constructor passes the overlay's scaling behavior, declared asset size, window size and
 * justification to the renderer. onSizeChanged keeps the screen rect and the renderer window
 * matched to the view. onDraw adopts any newly posted bitmap, places it through updateRects and
 * fills the area around it with the overlay background color. The rect fields are reused on every
 * draw, so they exist only on the non-asset-scaling path.
 */
package com.briviza.services.portfolio.content.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.ImageOverlay;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.articlemodel.RasterAsset;
import com.briviza.services.portfolio.articlemodel.ScalingBehavior;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.content.AbstractRenderer;
import com.briviza.services.portfolio.content.AssetView;
import com.briviza.services.portfolio.content.LoadPriority;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.image.RefCountedPdfBitmap;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView
{
    private final DynamicContentContext _contentContext;
    private final ImageOverlay _overlay;
    /**
     * When true, the five rect and dimension fields below stay null and every override hands off
     * to AssetView, so no code on that path may touch them.
     */
    private final boolean _useAssetScaling;
    /**
     * Origin-based view rect, first sized to the overlay bounds and then resized to the view on
     * each onSizeChanged.
     */
    private final Rect _screenRect;
    /**
     * Page area of the asset; starts at the declared asset size and is replaced by a rendered PDF
     * bitmap's non-empty crop box in updateRects.
     */
    private final Rect _cropBox;
    /**
     * Where the content lands inside the screen rect after scaling and justification; recomputed
     * on every draw, and the background strips are painted around it.
     */
    private final Rect _overlayRect;
    private final Dimension _overlayDimensions;
    private final Dimension _assetDimensions;

    /**
     * Scratch rects for the strips around the content, plus one paint, held in a field so that
     * onDraw allocates none of them per frame.
     */
    private class Background
    {
        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
        public final Rect left = new Rect();
        public final Rect right = new Rect();
        public final Paint paint = new Paint();
    }

    private final Background _background = new Background();

    public ImageOverlayView(final CollectionContext collectionContext, final DynamicContentContext contentContext, final ImageOverlay overlay,
                            final Asset asset, final AbstractRenderer renderer, final LoadPriority.ContentType contentType, final float anchorScale,
                            final SignalFactory signalFactory, final boolean useAssetScaling)
    {
        super(collectionContext, asset, renderer, contentType, anchorScale, 1.0f, signalFactory);
        if(contentContext == null)
            throw new IllegalArgumentException("Context is null");
        _contentContext = contentContext;
        if(overlay == null)
            throw new IllegalArgumentException("Overlay is null");
        _overlay = overlay;
        _useAssetScaling = useAssetScaling;
        if(_useAssetScaling) {
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;
        }
        else {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();
            _screenRect.set(0, 0, _overlay.bounds.width(), _overlay.bounds.height());
            _overlayDimensions = new Dimension(_overlay.bounds.width(), _overlay.bounds.height());
            // For raster assets the size is read from the overlay's own asset, not from the asset
            // handed to AssetView, and a missing size is rejected here.
            if(_asset instanceof RasterAsset){
                if(overlay.asset.size == null){
                    throw new IllegalArgumentException("pdfAsset size is null");
                }
                _cropBox.set(0, 0, overlay.asset.size.width, overlay.asset.size.height);
                _assetDimensions = new Dimension(overlay.asset.size.width, overlay.asset.size.height);
            } else {
                _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }
            // Fits the asset by its tighter axis: a 400x300 overlay over an 800x400 asset gives
            // min(0.5, 0.75) = 0.5. With NONE the inherited adjuster keeps its value.
            if(_overlay.scalingBehavior != ScalingBehavior.NONE) {
                _scalingFactorAdjuster = Math.min((float)_overlayDimensions.width / _assetDimensions.width, (float)_overlayDimensions.height / _assetDimensions.height);
            }
            // The renderer receives the same scaling inputs that updateRects later passes to
            // PdfUtils, so the rendered output and its placement agree.
            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(_overlay.horizontalJustification);
            _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        if(_useAssetScaling)
            super.onSizeChanged(w, h, oldw, oldh);
        else {
            // Only the window size is updated here; the overlay rect is recomputed from
            // _screenRect on the next draw.
            _screenRect.set(0, 0, w, h);
            _renderer.setWindowSize(new Dimension(w, h));
            DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
        }
    }

    @Override
    public void onDraw(final Canvas canvas)
    {
        if(_useAssetScaling)
            super.onDraw(canvas);
        else
        {
            // A bitmap posted by the renderer is taken up only during a draw. The old canvas
            // bitmap is released first, so its reference is dropped before the field is
            // overwritten.
            if(_postedBitmap != null)
            {
                if(_canvasBitmap != null)
                {
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }
                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }
            if(_renderer.isViewportScalable()) {
                // Draws only when a non-empty bitmap exists, the view is zoomed away from the
                // anchor scale, and the bitmap was rendered at the current scaling factor. Any
                // other state leaves the view transparent, so a stale-scale bitmap is never shown.
                if(_canvasBitmap == null || _canvasBitmap.getDrawRect() == null || _canvasBitmap.getDrawRect().isEmpty() || _scalingFactor == _anchorScalingFactor || _canvasBitmap.getScalingFactor() != _scalingFactor) {
                    canvas.drawColor(Color.TRANSPARENT);
                } else {
                    updateRects(_canvasBitmap.getDrawRect());
                    try
                    {
                        canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                    }
                    catch(final Exception e)
                    {
                        DpsLog.e(DpsLogCategory.PDF, e);
                    }
                }
            } else
            {
                // The offset comes from the bitmap's own draw rect when a bitmap exists, otherwise
                // from the current viewport.
                Rect viewportRect = _currentViewport;
                if (_canvasBitmap != null) {
                    viewportRect = _canvasBitmap.getDrawRect();
                }
                updateRects(viewportRect);

                paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);
                if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    // With no bitmap yet, the target area is filled with the PDF background color,
                    // clipped to the rect the bitmap would occupy.
                    canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                    canvas.drawColor(_overlay.pdfBackgroundColor);
                }
            }
        }
    }

    /**
     * Top and bottom strips span the full canvas width, while left and right span only the rect's
     * height, so corners are painted once. For a 500x400 canvas and rect (50,20,450,380) the
     * strips are (0,0,500,20), (0,380,500,400), (0,20,50,380) and (450,20,500,380). Empty strips,
     * such as when the rect touches an edge, are skipped.
     */
    private void paintBackgroundColor(final Canvas canvas, final Rect dstRect, final int backgroundColor) {
        _background.above.set(0, 0, canvas.getWidth(), dstRect.top);
        _background.bottom.set(0, dstRect.bottom, canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, dstRect.top, dstRect.left, dstRect.bottom);
        _background.right.set(dstRect.right, dstRect.top, canvas.getWidth(), dstRect.bottom);

        _background.paint.setColor(backgroundColor);
        if(!_background.above.isEmpty()) {
            canvas.drawRect(_background.above, _background.paint);
        }
        if(!_background.left.isEmpty()){
            canvas.drawRect(_background.left, _background.paint);
        }
        if(!_background.right.isEmpty()){
            canvas.drawRect(_background.right, _background.paint);
        }
        if(!_background.bottom.isEmpty()){
            canvas.drawRect(_background.bottom, _background.paint);
        }
    }

    /**
     * Computes _overlayRect from the screen size, crop box, scaling factor and justification. It
     * then derives _canvasBitmapRect by shifting that origin by the viewport offset.
     */
    private void updateRects(final Rect viewportRect)
    {
        // A rendered PDF bitmap carries its real crop box, which overrides the declared size; an
        // empty or null crop box keeps the previous one.
        if(_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null)
        {
            final Rect cropBox = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
            if(cropBox != null && !cropBox.isEmpty())
                _cropBox.set(cropBox);
        }
        _overlayRect.set(PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(), _screenRect.height()), new Dimension(_cropBox.width(), _cropBox.height()), _overlay.scalingBehavior, _scalingFactor, _overlay.verticalJustification, _overlay.horizontalJustification));

        int tx = _overlayRect.left;
        int ty = _overlayRect.top;
        // if we have a crop box (viewportRect) then we need to adjust the drawing for that offset
        if(viewportRect != null && !viewportRect.isEmpty()) {
            tx += viewportRect.left;
            ty += viewportRect.top;
        }

        // In this case the destination keeps the bitmap's pixel size, so drawBitmap does not
        // stretch it. Every other case stretches the bitmap to the overlay rect's size.
        if(_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null && _canvasBitmap.getBitmap() != null){
            _canvasBitmapRect.set(tx, ty, _canvasBitmap.getBitmap().getWidth() + tx, _canvasBitmap.getBitmap().getHeight() + ty);
        } else {
            _canvasBitmapRect.set(tx, ty, _overlayRect.width() + tx, _overlayRect.height() + ty);
        }
        // snap edges lying within a small tolerance onto the screen rect
        if(_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC &&
           _overlayDimensions.equals(_assetDimensions) &&
           Math.abs(_assetDimensions.width - _cropBox.width()) < 3 &&
           Math.abs(_assetDimensions.height - _cropBox.height()) < 3){
            // This runs only for ISOMORPHIC overlays whose size equals the asset size and whose
            // crop box is within 2 px of it. Each edge closer than 3 px to the screen edge snaps
            // onto it, so a left of 2 becomes 0 but a left of 3 stays. The overlay rect then
            // copies the result, which shrinks the background strips to match.
            _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left -_screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top -_screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right -_screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom -_screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;
            _overlayRect.set(_canvasBitmapRect);
        }
    }

    @Override
    public ImageOverlay getData()
    {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }
}
