package com.briviza.services.portfolio.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;

import java.util.Iterator;
import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out reference counted bitmaps and keeps the bitmaps whose last reference was released, so
 * that a later request for the same size and config reuses one instead of allocating. A bitmap is
 * only ever in the free list once no {@link RefCountedBitmap} holds a reference on it.
 *
 * <p>The free list is bounded: when it grows beyond an eighth of the app's memory, the bitmaps
 * released longest ago are recycled.</p>
 */
@Singleton
public class BitmapPool {

    private final BitmapUtils _bitmapUtils;
    private final DeviceUtils _deviceUtils;

    /**
     * Released bitmaps, the longest released first.
     */
    private final LinkedList<Bitmap> _freeBitmaps = new LinkedList<Bitmap>();
    private long _freeBytes = 0;
    private final long _maxFreeBytes;

    @Inject
    public BitmapPool(BitmapUtils bitmapUtils, DeviceUtils deviceUtils) {
        _bitmapUtils = bitmapUtils;
        _deviceUtils = deviceUtils;
        _maxFreeBytes = (long) _deviceUtils.getMaxMemory() * 1024 * 1024 / 8;
    }

    /**
     * Returns a bitmap of exactly the given size and config with one reference: a released one when
     * the pool holds one, else a new one. When memory runs short, the free bitmaps are recycled
     * first; an OutOfMemoryError that still follows is thrown to the caller.
     *
     * @param size the bitmap size.
     * @param config the bitmap config.
     * @param eraseContent whether a reused bitmap is cleared to transparent before it is handed out.
     * @return the bitmap, or <tt>null</tt> when no bitmap of that size can exist (empty or negative size).
     */
    public RefCountedBitmap getBitmap(Dimension size, Config config, boolean eraseContent) {
        if ((size == null) || (size.width <= 0) || (size.height <= 0)) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap invalid size %s", size);
            return null;
        }

        Bitmap bitmap = takeFreeBitmap(size.width, size.height, config);
        if (bitmap != null) {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap reusing %dx%d", size.width, size.height);
            if (eraseContent) {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
        } else {
            if (!canCreateBitmap(size.width, size.height, config)) {
                drain();
            }
            try {
                bitmap = Bitmap.createBitmap(size.width, size.height, config);
            } catch (OutOfMemoryError e) {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap out of memory for %dx%d, draining the pool", size.width, size.height);
                drain();
                bitmap = Bitmap.createBitmap(size.width, size.height, config);
            }
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap created %dx%d", size.width, size.height);
        }

        return new RefCountedBitmap(this, bitmap, null);
    }

    /**
     * Puts a bitmap under reference counting with one reference; when released, it joins the pool.
     *
     * @return the reference counted bitmap, or <tt>null</tt> for a null bitmap.
     */
    public RefCountedBitmap refCountBitmap(Bitmap bitmap, Options options) {
        if (bitmap == null) {
            return null;
        }
        return new RefCountedBitmap(this, bitmap, options);
    }

    /**
     * As {@link #refCountBitmap(Bitmap, Options)}, for a rendered PDF page.
     */
    public RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, Options options) {
        if (bitmap == null) {
            return null;
        }
        return new RefCountedPdfBitmap(this, bitmap, options);
    }

    /**
     * @return whether a bitmap of this size and config fits in the memory the app has left.
     */
    public boolean canCreateBitmap(int width, int height, Config config) {
        long needed = (long) _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, (config != null) ? config : Config.ARGB_8888);
        long maxMemory = (long) _deviceUtils.getMaxMemory() * 1024 * 1024;
        long inUse = _deviceUtils.getCurrentMemoryUsage();
        return (inUse + needed) <= maxMemory;
    }

    /**
     * Recycles every free bitmap. Bitmaps still referenced are not affected.
     */
    public synchronized void drain() {
        if (!_freeBitmaps.isEmpty()) {
            DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain %d bitmaps, %d bytes", _freeBitmaps.size(), _freeBytes);
        }
        for (Bitmap bitmap : _freeBitmaps) {
            bitmap.recycle();
        }
        _freeBitmaps.clear();
        _freeBytes = 0;
    }

    /**
     * Frees what the pool holds.
     */
    public void releaseResources() {
        drain();
    }

    /**
     * Called by {@link RefCountedBitmap} when the last reference on <tt>bitmap</tt> is released.
     */
    synchronized void onBitmapReleased(Bitmap bitmap) {
        if ((bitmap == null) || bitmap.isRecycled()) {
            return;
        }
        long byteCount = bitmap.getByteCount();
        // Only mutable bitmaps can be decoded or drawn into again
        if (!bitmap.isMutable() || (byteCount > _maxFreeBytes)) {
            bitmap.recycle();
            return;
        }
        _freeBitmaps.addLast(bitmap);
        _freeBytes += byteCount;

        while (_freeBytes > _maxFreeBytes) {
            Bitmap oldest = _freeBitmaps.removeFirst();
            _freeBytes -= oldest.getByteCount();
            oldest.recycle();
        }
    }

    /**
     * Removes and returns a free bitmap of exactly this size and config, or null.
     */
    private synchronized Bitmap takeFreeBitmap(int width, int height, Config config) {
        Iterator<Bitmap> iterator = _freeBitmaps.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next();
            if ((bitmap.getWidth() == width) && (bitmap.getHeight() == height) && (bitmap.getConfig() == config)) {
                iterator.remove();
                _freeBytes -= bitmap.getByteCount();
                return bitmap;
            }
        }
        return null;
    }
}
