package com.briviza.services.portfolio.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

/**
 * A {@link RefCountedBitmap} holding a rendered PDF page region, with the geometry it was rendered
 * for: the viewport, the source rect on the scaled page, the draw rect, the scaling factor and the
 * page's crop box.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

    private Rect _sourceRect = null;
    private Rect _cropBox = null;

    RefCountedPdfBitmap(BitmapPool bitmapPool, Bitmap bitmap, Options options) {
        super(bitmapPool, bitmap, options);
    }

    /**
     * Shares the bitmap and the reference count of <tt>other</tt>.
     */
    RefCountedPdfBitmap(RefCountedBitmap other) {
        super(other);
    }

    public void setViewport(Rect viewport) {
        _viewport = viewport;
    }

    public void setSourceRect(Rect sourceRect) {
        _sourceRect = sourceRect;
    }

    public void setDrawRect(Rect drawRect) {
        _drawRect = drawRect;
    }

    public void setScalingFactor(float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    public void setCropBox(Rect cropBox) {
        _cropBox = cropBox;
    }

    /**
     * @return the page's crop box, or null when the renderer gave none.
     */
    public Rect getCropBox() {
        return _cropBox;
    }

    /**
     * Already a PDF bitmap: adds a reference and returns this same wrapper.
     */
    @Override
    public RefCountedPdfBitmap toPdf() {
        addRef();
        return this;
    }

    @Override
    public String toString() {
        return super.toString() + " source=" + _sourceRect + ", draw=" + _drawRect + ", scale=" + _scalingFactor;
    }
}
