package com.briviza.services.portfolio.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A ScrollableFrame is used to display a chunk of article content in a scrollable window.
 * This class represents the scrollable frame overlay description of the model.
 */
public class ScrollableFrameOverlay extends BindableOverlay
{
	/**
	 * The main overlay content.
	 */
	public final List<Overlay> children = new ArrayList<Overlay>();
	/**
	 * Whether or not to show scroll indicators on the sides of the scrollable frame overlay.
	 */
	public boolean showScrollIndicators = true;
	/**
	 * Whether to allow vertical scrolling.
	 */
	public boolean allowVerticalScroll = false;
	/**
	 * Whether to allow horizontal scrolling.
	 */
	public boolean allowHorizontalScroll = false;
	/**
	 * Defines the area (in the content coordinate space) to scroll within.
	 */
	public Rect scrollableBounds = null;

	/**
     * The Overlay chunks with which the scrollable frame object is made up of.
     */
	public Overlay[][][] overlayChunkGrid;

	/**
	 * Scrolling is off in both directions by default, so a frame must opt in. scrollableBounds and
	 * overlayChunkGrid start null. children is final and starts empty.
	 */
	public ScrollableFrameOverlay(String id)
	{
		super(id);
	}
}
