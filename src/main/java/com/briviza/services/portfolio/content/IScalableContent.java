package com.briviza.services.portfolio.content;

import android.graphics.Rect;

/**
 * This interface represents content that can be programmatically
 * scaled and panned.
 */
public interface IScalableContent
{
	/**
	 * Set a new viewport that the content should be resized and positioned to
	 * fit to.
	 * 
	 * @param viewport
	 *            The viewport
	 * @param animated
	 *            Whether the change to the new viewport is animated
	 */
	public void setViewportWhenScaled(Rect viewport, boolean animated);

	/**
	 * Set a new scaling factor that the content should be resized to.
	 * 
	 * @param scalingFactor
	 *            The scaling factor.
	 * @param normalizedScrollPositionY
	 *            The normalized Y-axis scroll position to set after scaling.
	 * @param viewport
	 *            The viewport that the content should be resized and
	 *            positioned to fit to.
	 * @param animated
	 *            Whether the change to the new scaling factor is animated
	 */
	public void setScalingFactor(float scalingFactor, float normalizedScrollPositionY, Rect viewport, boolean animated);
}
