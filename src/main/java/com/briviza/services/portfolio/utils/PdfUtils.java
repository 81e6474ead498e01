package com.briviza.services.portfolio.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.HorizontalJustification;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.articlemodel.ScalingBehavior;
import com.briviza.services.portfolio.articlemodel.VerticalJustification;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.image.BitmapFactory;

import javax.inject.Inject;

/**
 * Static helpers that map a PDF page's crop box onto a viewer window. They compute scaled sizes,
 * the destination rectangle, and the clipped source rectangle passed to MuPDF.
 */
public class PdfUtils {

	public static boolean enableMuPDF = true;

    /**
     * Set by static injection rather than through an instance, so it stays null until the injector
     * has run.
     */
    @Inject static PreferencesService _preferencesService;


	/**
	 * Rounds each side to the nearest pixel. For example, 612x792 at scale 0.5 gives 306x396.
	 */
	public static Dimension calScaledSize(Dimension oldSize, double newScale)
	{
		return new Dimension((int) Math.round(oldSize.width*newScale),
				(int) Math.round(oldSize.height*newScale));

	}

	/**
	 * Calculate the rectangle in window coordinates into which we must copy the PDF content for a particular
	 * window on the PDF and other scaling and justification parameters.
	 * @param windowSize The size of the viewer window
	 * @param cropBoxSize The pixel size of the crop box for the page with the default resolution of 72 DPI
	 * assumed.
	 * @param scalingBehavior Determines how the content is to be scaled
	 * @param zoomLevel If the scaling behavior is fixed then this is the scaling to apply
	 * @param vertJustification how the content is to be justified vertically
	 * @param horzJustification  how the content is to be justified horizontally
	 * @return The rectangle in window coordinates into which we must copy the PDF content for a particular
	 * window on the PDF and other scaling and justification parameters.
	 */
	public static Rect calculateOverlayRect(
			Dimension windowSize,
			Dimension cropBoxSize,
			ScalingBehavior scalingBehavior,
			double zoomLevel,
			VerticalJustification vertJustification,
			HorizontalJustification horzJustification
			)
	{
		// Stays null when either size is missing or reports isNull, so callers must handle a null
		// result.
		Rect overlayRect = null;

		if (windowSize == null || windowSize.isNull())
		{
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
		}
		else if (cropBoxSize == null || cropBoxSize.isNull())
		{
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
		}
		else
		{
			// Now to calculate the scaling factor
			double xScaling, yScaling;
			// Worked example: a 1024x768 window and a 612x792 crop box give an x scale of 1.673
			// and a y scale of 0.970. ISOMORPHIC then uses 0.970 for both axes. Any behavior other
			// than ISOMORPHIC or ANISOMORPHIC ignores both ratios and uses zoomLevel.
			xScaling = (double) windowSize.width / cropBoxSize.width;
			yScaling = (double) windowSize.height / cropBoxSize.height;

			// Apply the appropriate scaling
			if (scalingBehavior == ScalingBehavior.ISOMORPHIC)
			{
				// Use the scaling that just fills the overlay or the other extreme. We can't zoom out
				// smaller than the fit document zoom
				xScaling = yScaling = Math.min(xScaling, yScaling);
			}
			else if (scalingBehavior != ScalingBehavior.ANISOMORPHIC)
			{
				// Use the current pixel scale of the page; anisomorphic fills the overlay in each dimension
				xScaling = yScaling = zoomLevel;
			}

			// Calculate the destination rectangle
			int destX = 0;
			int destY = 0;


			// Size of scaled document page in window
			int destWidth = (int) Math.min(Math.round((double) cropBoxSize.width * xScaling),
					windowSize.width);
			// Both sides are capped at the window size, so a large zoomLevel never yields a
			// rectangle bigger than the window, and the justification offsets below are never
			// negative.
			int destHeight = (int) Math.min(Math.round((double) cropBoxSize.height * yScaling),
					windowSize.height);

			// Account for vertical alignment
			if (vertJustification != VerticalJustification.TOP)
			{
				if (vertJustification == VerticalJustification.BOTTOM )
				{
					// BOTTOM places all the spare rows above the page.
					destY = windowSize.height - destHeight;
				}
				else
				{
					// Every justification other than TOP and BOTTOM centers the page. Integer
					// division drops the odd pixel, so it ends up on the far side.
					destY = (windowSize.height - destHeight) / 2;
				}
			}

			// Account for horizontal alignment
			if (horzJustification != HorizontalJustification.LEFT)
			{
				if (horzJustification == HorizontalJustification.RIGHT)
				{
					destX = windowSize.width - destWidth;
				}
				else
				{
					// With the example above, the width is 593 and destX is (1024 - 593) / 2 =
					// 215.
					destX = (windowSize.width - destWidth) / 2;
				}
			}

			// Rect takes right and bottom edges, not width and height.
			overlayRect = new Rect(destX, destY, destX+destWidth, destY+destHeight);
		}

		return overlayRect;
	}

	/**
	 * Calculates the clipped region of scaled source rect portion needed to be overlaid in the overlay
	 * viewport. Viewport rectangle is in window coordinates and to be opaque must equal or exceed the viewer
	 * window content. The calculated source rect is in scaled bitmap coordinates so we must adjust it
	 * to be in source page data coordinates, i.e. the mupdf data rectangle to be converted to the
	 * bitmap.
	 * @param windowSize The size of the viewer window
	 * @param cropBoxSize The pixel size of the crop box for the page with the default resolution of 72 DPI assumed
	 * @param srcScalingBehavior Determines how the source content is to be scaled from the source bitmap
	 * @param srcScalingFactor If the scaling behavior is fixed then this is the scaling to apply to the source bitmap
	 * @param vertJustification how the source content is to be justified vertically in the viewer window
	 * @param horzJustification how the source content is to be justified horizontally in the viewer window
	 */
	public static Rect calculateOverlaySrcRectClippedToViewport(
			Dimension windowSize,
			Dimension cropBoxSize,
			Rect viewportRect,
			ScalingBehavior srcScalingBehavior,
			double srcScalingFactor,
			VerticalJustification vertJustification,
			HorizontalJustification horzJustification)
	{
		// Compute the source rectangle in scaled bitmap coordinates

		// Since ideally srcWidth will equal windowSize.width and there may be rounding issues we
		// calculate based on properties of windowSize. If SrcRect is bigger than window, we'll crop.
		int srcWidth = (int) Math.round(cropBoxSize.width * srcScalingFactor);
		// cropBoxSize must be non-null here. It is read directly, and an empty rect is returned
		// when calculateOverlayRect yields no rectangle for the given sizes.
		int srcHeight = (int) Math.round(cropBoxSize.height * srcScalingFactor);


		// SrcRect Offset
		// Cannot directly offset rect of size srcWidth X srcHeight as the window dimensions are what must be matched
		// so we need is to lay first the dstRect onto the mapping onto the bitmap, which is
		// the calculateOverlayRect computation and yields dstOffset configured per justification mode
		// so we simply apply it to the SrcRect
		Rect srcRect = new Rect(0,0,srcWidth,srcHeight);
		// This offset is the top-left of the overlay rectangle for the same parameters, so srcRect
		// lands where the page sits in the window.
		Point dstOffset = calculateOverlayOffset(windowSize, cropBoxSize, srcScalingBehavior, srcScalingFactor,vertJustification,horzJustification);
		if (dstOffset == null)
		{
			return new Rect();
		}
		srcRect.offset(dstOffset.x, dstOffset.y);

		// Now clip the source rectangle to the viewport; nothing is left if they don't overlap
		if (viewportRect != null && !viewportRect.isEmpty() && !srcRect.intersect(viewportRect))
		{
			// intersect leaves srcRect unchanged when there is no overlap, so it is emptied
			// explicitly. A null or empty viewport leaves srcRect unclipped.
			srcRect.setEmpty();
		}


		// MuPDF wants the source rectangle in the form of an offset virtual document rectangle.
		// The bitmap is the same size as the rect. To adjust offsets using the dstOffset
		// since the srcRect offset has already included those coordinates above.
		int newOffsetX = (srcRect.left>=dstOffset.x) ? (srcRect.left - dstOffset.x) : srcRect.left;
		// Subtracting the offset returns to page coordinates. For example, an offset of 215 and a
		// clipped left of 300 give 85. An emptied rectangle has left 0, which stays 0.
		int newOffsetY = (srcRect.top>=dstOffset.y) ? (srcRect.top - dstOffset.y) : srcRect.top;
		// width() and height() are evaluated before set runs, so the clipped size is preserved.
		srcRect.set(newOffsetX,
				newOffsetY,
				newOffsetX+srcRect.width(),
				newOffsetY+srcRect.height());

		return srcRect;
	}

	/**
	 * Returns the scaling factor needed to scale the output of a render by MuPDF to the required size
	 * for the Android Bitmap.
	 */
	public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {
		// The factor is 1 when asset is null or its size reports isNull. When the largest side is
		// half of MAX_BITMAP_SIZE, the factor is 2.
		float anchorMaxScalingFactor = 1;

		// Calculate maximum scaling factor so that a bitmap of the page won't exceed the maximum limit
		// of any Android Bitmap dimension
		if (asset != null && !asset.size.isNull())
		{
			int largestDimension = Math.max(asset.size.width, asset.size.height);
			anchorMaxScalingFactor = (float)BitmapFactory.MAX_BITMAP_SIZE/(float)largestDimension;
		}

		return anchorMaxScalingFactor;
	}

	/**
	 * Calculate the overlay rectangle and return its offset into the viewer window.
	 */
	private static Point calculateOverlayOffset(
			Dimension windowSize,
			Dimension cropBoxSize,
			ScalingBehavior scalingBehavior,
			double zoomLevel,
			VerticalJustification vertJustification,
			HorizontalJustification horzJustification
			)
	{
		// Uses the calculateOverlayRect since it contains that calculation
		Rect dstRect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
		return (dstRect == null) ? null : new Point(dstRect.left,dstRect.top);
	}

	public static String getSourceWithoutPageIndex(String source){
		// Removes only a trailing "#" followed by digits, so "doc.pdf#12" becomes "doc.pdf" and
		// "doc#a" is kept as is. source must be non-null.
		return source.replaceAll("#[0-9]+$", "");
	}

}
