/*
 * Builds ARGB color ints from hex strings and alpha values, given either as a 0..1 fraction or a
 * 0..255 int.
 */
package com.briviza.services.portfolio.utils;

import android.graphics.Color;

public class ColorUtils
{
   public static int parseColor(String hexColorString, double alpha)
   {
      // The fraction is clamped to 0..1 and then truncated, so 0.5 gives 127 and 1.7 gives 255.
      int corrected_alpha = (int)(255 * Math.max(Math.min(alpha, 1.0), 0.0));
      return parseColor(hexColorString, corrected_alpha);
   }

   public static int parseColor(String hexColorString, int alpha)
   {
      // Color.parseColor throws IllegalArgumentException for a string it cannot read; any alpha in
      // the string is replaced by the argument.
      int opaque_color = Color.parseColor(hexColorString);
      return Color.argb(alpha, Color.red(opaque_color), Color.green(opaque_color), Color.blue(opaque_color));
   }

   public static int setColor(int existingColor, String hexColorString)
   {
      // Keeps the old color's alpha and takes only red, green and blue from the string.
      return parseColor(hexColorString, Color.alpha(existingColor));
   }

   public static int setAlpha(int existingColor, double alpha)
   {
      int corrected_alpha = (int)(255 * Math.max(Math.min(alpha, 1.0), 0.0));
      return Color.argb(corrected_alpha, Color.red(existingColor), Color.green(existingColor), Color.blue(existingColor));
   }
}
