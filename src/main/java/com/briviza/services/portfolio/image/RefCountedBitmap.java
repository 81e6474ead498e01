package com.briviza.services.portfolio.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bitmap handed out by the {@link BitmapPool} together with a reference count. It starts with one
 * reference; each holder calls {@link #release()} once when it no longer draws the bitmap. When the
 * last reference is released, the bitmap goes back to the pool, which may hand it out again.
 *
 * <p>Wrappers made by {@link #toPdf()} share the bitmap and the count of the wrapper they come from,
 * so the bitmap returns to the pool only when every wrapper has released its references.</p>
 */
public class RefCountedBitmap {

    private final BitmapPool _bitmapPool;
    private final Bitmap _bitmap;
    private final AtomicInteger _refCount;
    private Options _options;

    /**
     * The geometry the bitmap was rendered for; set for PDF renders, see {@link RefCountedPdfBitmap}.
     */
    protected Rect _viewport = null;
    protected Rect _drawRect = null;
    protected float _scalingFactor = 1f;

    /**
     * Wraps a bitmap with a count of one reference. Only the pool creates these.
     */
    RefCountedBitmap(BitmapPool bitmapPool, Bitmap bitmap, Options options) {
        _bitmapPool = bitmapPool;
        _bitmap = bitmap;
        _options = options;
        _refCount = new AtomicInteger(1);
    }

    /**
     * Wraps the same bitmap and shares the reference count of <tt>other</tt>; adds no reference.
     */
    RefCountedBitmap(RefCountedBitmap other) {
        _bitmapPool = other._bitmapPool;
        _bitmap = other._bitmap;
        _options = other._options;
        _refCount = other._refCount;
        _viewport = other._viewport;
        _drawRect = other._drawRect;
        _scalingFactor = other._scalingFactor;
    }

    /**
     * @return the wrapped bitmap; valid until the last reference is released.
     */
    public Bitmap getBitmap() {
        return _bitmap;
    }

    /**
     * Sets the options the bitmap was last decoded with.
     */
    public void setOptions(Options options) {
        _options = options;
    }

    /**
     * Drops one reference. The last release hands the bitmap back to the pool.
     */
    public void release() {
        int count = _refCount.decrementAndGet();
        if (count == 0) {
            _bitmapPool.onBitmapReleased(_bitmap);
        } else if (count < 0) {
            // Only the release that reaches zero returns the bitmap, so an extra release cannot put it in the pool twice
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "RefCountedBitmap.release called more often than referenced: %s", this);
        }
    }

    /**
     * Returns a PDF wrapper of the same bitmap that holds one more reference on it; the caller
     * releases this wrapper and the returned one separately.
     */
    public RefCountedPdfBitmap toPdf() {
        addRef();
        return new RefCountedPdfBitmap(this);
    }

    /**
     * @return the viewport the bitmap was rendered for, or null.
     */
    public Rect getViewport() {
        return _viewport;
    }

    /**
     * @return where the bitmap is drawn in view coordinates, or null when it fills the view.
     */
    public Rect getDrawRect() {
        return _drawRect;
    }

    /**
     * @return the scaling factor the bitmap was rendered at; 1 by default.
     */
    public float getScalingFactor() {
        return _scalingFactor;
    }

    void addRef() {
        _refCount.incrementAndGet();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _bitmap.getWidth() + "x" + _bitmap.getHeight() + ", refCount=" + _refCount.get() + "]";
    }
}
