package com.briviza.services.portfolio.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * An image pan overlay contains a single image, panned so that only the part specified by initialViewport is displayed.
 */
public class ImagePanOverlay extends Overlay
{
	/**
	 * The image asset.
	 */
	public Asset asset;

	/**
	 * Where to anchor the pan.
	 */
	public PointF anchorPoint;

	/**
	 * The initial viewport to display, relative to the anchor point.
	 */
	public Rect initialViewport;

	public ImagePanOverlay(String id)
	{
		super(id);
		// The anchor defaults to (0.5, 0.5), halfway along each axis. asset and initialViewport
		// start null.
		anchorPoint = new PointF(0.5f, 0.5f);
	}
}
