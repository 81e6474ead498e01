/*
 * Mutable parameters for one page render, set field by field by the caller. MuPdfDocument reads
 * pageNum, zoomLevel, declaredSize, srcRect and isOverlay.
 */
package com.briviza.services.portfolio.pdf;

import android.graphics.Rect;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.HorizontalJustification;
import com.briviza.services.portfolio.articlemodel.ScalingBehavior;
import com.briviza.services.portfolio.articlemodel.VerticalJustification;

public class PdfPageBitmapRequest
{
	public String filePath = null;
	public int pageNum = -1;
	public double zoomLevel = 1.0;
	public double anchorZoomLevel = 1.0;

	/**
	 * The patch in zoomed page pixels, which also sets the output bitmap size. declaredSize times
	 * zoomLevel gives the full page it is cut from.
	 */
	public Rect srcRect = null;
	public Dimension declaredSize = null;

	public Dimension windowSize = null;
	public Rect viewportRect = null;
	public Rect drawRect = null;

	// drawing hints
	public boolean isOverlay = false;
	public ScalingBehavior scalingBehavior = null;
	public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
	public VerticalJustification verticalJustification = VerticalJustification.TOP;

}
