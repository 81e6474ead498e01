/*
 * Helpers for decoding into a reused bitmap and for estimating bitmap memory from width, height
 * and pixel format.
 */
package com.briviza.services.portfolio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
 * Bitmap memory helpers
 */
@Singleton
public class BitmapUtils
{
   @Inject
   public BitmapUtils()
   {
   }

   /*
    * Create BitmapFactory options that reuse the given bitmap
    */
   public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize)
   {
      // Reusing a bitmap through inBitmap needs a mutable decode target, hence inMutable;
      // inSampleSize shrinks the decoded image by that factor per side.
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inBitmap = bitmapToRecycle;
      options.inSampleSize = inSampleSize;
      options.inMutable = true;
      return options;
   }

   public int getEstimatedBitmapSizeInBytes(int width, int height)
   {
      return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
   }

   public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config)
   {
      // For example 100 x 50 at ARGB_8888 is 100 * 50 * 4 = 20000 bytes.
      return width * height * getBytesPerPixel(config);
   }

   public int getBytesPerPixel(Bitmap.Config config)
   {
      int bytesPerPixel = 0;

      switch(config)
      {
         case ALPHA_8:
            bytesPerPixel = 1;
            break;
         // Before KitKat ARGB_4444 falls through to the RGB_565 case and counts 2 bytes per pixel.
         case ARGB_4444:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
               // ARGB_4444 is stored as ARGB_8888 from KitKat on
               bytesPerPixel = 4;
               break;
            }
            // no break
         case RGB_565:
            bytesPerPixel = 2;
            break;
         case ARGB_8888:
            bytesPerPixel = 4;
            break;
         // Any config not listed above throws instead of returning an estimate.
         default:
            throw new IllegalArgumentException("Unsupported config: " + config);
      }
      return bytesPerPixel;
   }
}
