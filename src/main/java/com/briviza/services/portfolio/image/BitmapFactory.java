package com.briviza.services.portfolio.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.FileUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class aims at decoding a bitmap with the most possible optimized memory usage. This factory is aware of the bitmap
 * pool which is used to recycle bitmap. It also takes care of scaling Bitmap in order to constraint allocated memory.
 */
@Singleton
public class BitmapFactory {

    /**
     * The maximum bitmap dimension used for decoding, derived from the screen size ({@code 2048} or {@code 4096}).
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;

    @Inject
    public BitmapFactory(FileUtils fileUtils, BitmapUtils bitmapUtils, BitmapPool bitmapPool, MemoryManager memoryManager) {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }

    /**
     * Decodes the asset into options.inBitmap and returns the same options, so a caller can pass
     * them back to decode into that bitmap again. The returned inBitmap is null when decoding
     * fails or runs out of memory.
     */
    public Options decodeAssetWithoutBitmapPool(Overlay overlay, LifecycleState lifecycleState, Asset asset, Options options) {
        if (options == null) {
            options = new Options();
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        } else {
            // A supplied options object with no inBitmap keeps its own inSampleSize unchanged.
            if ((options.inBitmap != null)
                    && ((options.inSampleSize != 1) || (asset.size.width != options.inBitmap.getWidth()) || (asset.size.height != options.inBitmap
                            .getHeight()))) {
                // The supplied bitmap is only kept when it is already at full sample size and has the asset's size.
                // Otherwise, it is not suitable for decoding this asset, so it is recycled and a new one is allocated.
                options.inBitmap.recycle();
                options.inBitmap = null;

                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }

        Bitmap bitmap = null;
        String filePath = asset.uri.getPath();
        try {
            bitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
        } catch (OutOfMemoryError outOfMemoryError) {
            // Out of memory is reported rather than thrown, so bitmap stays null and the caller
            // gets options with a null inBitmap.
            _memoryManager.onOutOfMemory(overlay, lifecycleState);
        }
        // Storing the result here is what lets the next call reuse it, but only if it keeps sample
        // size 1 and the asset's size.
        options.inBitmap = bitmap;

        return options;
    }

    /**
     * Decodes with a coarse sample size, then scales in memory to fit inside targetWidth x
     * targetHeight, keeping the aspect ratio. Both targets must be non-zero, because the integer
     * division below throws ArithmeticException on zero. Returns null on out of memory.
     */
    public Bitmap decodeFileWithoutBitmapPool(File pdfFile, int targetWidth, int targetHeight) {
        String filePath = pdfFile.getAbsolutePath();

        Dimension inDimensions = getDimensions(filePath);

        // Calculate a preferred sample size according to ratio between the targeted Dimension and in dimension
        int widthSampleSize = inDimensions.width / targetWidth;
        int heightSampleSize = inDimensions.height / targetHeight;
        // Example with MAX_BITMAP_SIZE 2048, a 4000x3000 image and a 1000x1000 target: the
        // preferred sizes are 4 and 3, the minimum is 2, so the decode uses 2 and gives 2000x1500.
        int maximumInSampleSize = getMinimumInSampleSize(inDimensions);

        // The sample size is capped by the minimum one; the remaining scaling is done in memory
        int inSampleSize = Math.min(maximumInSampleSize, Math.max(widthSampleSize, heightSampleSize));

        // Decode as a mutable bitmap with the chosen sample size; it is recycled once the scaled copy exists
        Options options = new Options();
        options.inMutable = true;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = null;
        Bitmap scaledBitmap = null;
        try {
            bitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
            if (bitmap == null) {
                return null;
            }

            // Scale the bitmap according to the targeted ratio
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Ratio
            float widthRatio = (float) targetWidth / width;
            float heightRatio = (float) targetHeight / height;

            // The smaller ratio sets the scale, so the result fits in both bounds. For 2000x1500
            // into 1000x1000 the ratios are 0.5 and 0.667, giving 1000x750.
            if (widthRatio > heightRatio) {
                int targetWidthProportional = (int) (width * heightRatio);
                scaledBitmap = createScaledBitmap(bitmap, targetWidthProportional, targetHeight);
            } else {
                int targetHeightProportional = (int) (height * widthRatio);
                scaledBitmap = createScaledBitmap(bitmap, targetWidth, targetHeightProportional);
            }
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            _memoryManager.onOutOfMemory(filePath, null);
        }

        return scaledBitmap;
    }

    /**
     * Returns the same instance when the size already matches. Otherwise it returns a new
     * ARGB_8888 bitmap and leaves the source for the caller to recycle.
     */
    public Bitmap createScaledBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d", dstWidth,
                dstHeight, srcWidth, srcHeight);

        if ((dstWidth != srcWidth) || (dstHeight != srcHeight)) {
            Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Config.ARGB_8888);
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.setBitmap(scaledBitmap);
            // A null source rect draws the whole source, stretched into the destination rect.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, dstWidth, dstHeight), paint);
            return scaledBitmap;
        } else {
            return bitmap;
        }
    }

    /**
     * Decodes the image at the given <tt>filePath</tt>.
     * 
     * @return a non-null bitmap or <tt>null</tt> if the image could not be found or decoded.
     */
    public RefCountedBitmap decodeFile(String filePath) {
        // Normalize filePath if needed
        filePath = _fileUtils.normalizeUnicodeInFilePath(filePath);

        RefCountedBitmap refBitmap = null;

        // Find out the aspectRatio we deal with (by using just bounds)
        Dimension imageDimensions = getDimensions(filePath);

        // Calculate magnitude of subsampling
        int inSampleSize = getMinimumInSampleSize(imageDimensions);

        // The decoded size is predicted here so that the pool lookup asks for the size the decoder
        // will produce.
        imageDimensions = getScaledDimensions(imageDimensions, inSampleSize);

        // Bitmap pooling is only used for decoding when no subsampling is needed
        if (inSampleSize == 1) {
            // See if we have an available bitmap for recycling or can create one
            RefCountedBitmap refBitmapToRecycle = _bitmapPool.getBitmap(imageDimensions, Config.ARGB_8888, false);
            if (refBitmapToRecycle != null) {
                // Got a reference to a bitmap to recycle, use it to decode
                Options optionsToRecycle = _bitmapUtils.createOptionsToRecycle(refBitmapToRecycle.getBitmap(), inSampleSize);

                Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(filePath, optionsToRecycle);
                // The decoder may return a different bitmap than the one offered. Only reuse of
                // the pooled instance counts as success.
                if ((bitmap != null) && (bitmap == refBitmapToRecycle.getBitmap())) {
                    // Successfully reused bitmap, add options to refcounted bitmap so it can be reused again later...
                    refBitmapToRecycle.setOptions(optionsToRecycle);

                    // Reference has already been ref counted, can return it now
                    refBitmap = refBitmapToRecycle;
                } else {
                    // Reusing bitmap failed, release refCounted bitmap.
                    refBitmapToRecycle.release();
                    // Releasing drops the reference taken by getBitmap, so the pooled bitmap can
                    // be handed out again.
                    refBitmapToRecycle = null;
                }
            }
        } else {
            // Not using any bitmap pooling here since all sizes will be different from bitmaps that could be found in bitmap
            // pool. Always new bitmaps are added to bitmappool here.
            Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
            refBitmap = _bitmapPool.refCountBitmap(bitmap, options);
        }

        if (refBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refBitmap;
    }

    /**
     * Returns the minimum down scaling power of two that can be applied on an image to fit in the maximum supported size.
     * 
     * @param dimension the image dimension.
     * @return 1 if the entire image can be decoded otherwise, a power of two is returned.
     */
    public int getMinimumInSampleSize(Dimension dimension) {

        /**
         * The inSampleSize might be the maximum of vertical or horizontal sample size to keep the ratio
         */
        int inSampleSize = 1;

        // Zero or negative sizes, such as the -1 from a failed bounds decode, fall through and
        // give 1.
        if ((dimension.width > MAX_BITMAP_SIZE) || (dimension.height > MAX_BITMAP_SIZE)) {

            int inSample;

            // Calculate ratios of height and width to requested height and width
            if (dimension.width > dimension.height) {
                inSample = (int) Math.ceil((double) dimension.width / MAX_BITMAP_SIZE);
            } else {
                inSample = (int) Math.ceil((double) dimension.height / MAX_BITMAP_SIZE);
            }

            // Round the sample size up to the next power of two, keeping the ratio
            double x = Math.log(inSample);
            double y = Math.log(2);
            int power = (int) Math.ceil(x / y);
            inSampleSize = (int) Math.pow(2, power);
        }

        return inSampleSize;
    }

    public Dimension getScaledDimensions(Dimension dimension, int inSampleSize) {
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }
        if (inSampleSize == 1) {
            return dimension;
        } else {
            // Integer division truncates: 5000x3000 at 4 gives 1250x750. At sample size 1 the same
            // instance is returned.
            return new Dimension((dimension.width / inSampleSize), (dimension.height / inSampleSize));
        }
    }

    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap srcBitmap) {
        RefCountedPdfBitmap refCountedPdfBitmap = null;
        if (srcBitmap != null) {
            // The pool is drained before the copy allocates, to make room when the pool reports no
            // space for this size.
            if (!_bitmapPool.canCreateBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig())) {
                _bitmapPool.drain();
            }
            // The copy keeps the source's config and mutability. The source stays with the caller.
            Bitmap copy = srcBitmap.copy(srcBitmap.getConfig(), srcBitmap.isMutable());
            Options optionsToRecycle = _bitmapUtils.createOptionsToRecycle(copy, 1);
            refCountedPdfBitmap = _bitmapPool.refCountPdfBitmap(copy, optionsToRecycle);
        }
        return refCountedPdfBitmap;
    }

    /**
     * Cleanup any resources allocated by BitmapFactory
     */
    public void releaseResources() {
        _bitmapPool.releaseResources();
    }

    /**
     * Returns the dimension of an image.
     * 
     * @param imagePath the image path that references an existing image file.
     * @return the dimension of the image.
     */
    private Dimension getDimensions(String imagePath) {
        /**
         * Decode just bounds to retrieve width and height. It will not create a bitmap.
         */
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(imagePath, options);

        // With inJustDecodeBounds no pixels are allocated. For a missing or undecodable file
        // Android leaves both values at -1.
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Runs once at class load through the static field. It picks the smallest tile size that is at
     * least the longer screen side: 1920x1080 gives 2048 and 2560x1600 gives 4096. Larger screens
     * are clamped to 4096 and logged as unsupported.
     */
    private static int getMaxBitmapSize() {
        final int maxSupportedTileSizes[] = { 2048, 4096 };
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int maxDim = Math.max(metrics.widthPixels, metrics.heightPixels);
        int supportedTileSize = maxSupportedTileSizes[0];
        int maxSupportedSize = maxSupportedTileSizes[maxSupportedTileSizes.length - 1];
        // Make sure max dimension is in a specific range
        if (maxDim <= maxSupportedSize) {
            for (int tmpSupportedTileSize : maxSupportedTileSizes) {
                if (maxDim <= tmpSupportedTileSize) {
                    supportedTileSize = tmpSupportedTileSize;
                    break;
                }
            }
        } else {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDim);
            supportedTileSize = maxSupportedSize;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", supportedTileSize);

        return supportedTileSize;
    }
}
