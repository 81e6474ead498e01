package com.briviza.services.portfolio.articlemodel;

import java.util.List;

/**
 * An image sequence overlay contains a series of images.
 */
public class ImageSequenceOverlay extends Overlay
{
	/**
	 * A list of assets defining the images in the sequence overlay.
	 */
	public List<Asset> assets;
	/**
	 * Whether or not the sequence is circular.
	 */
	public boolean circularViewEnabled = true;

	/**
	 * Whether or not this image sequence can be swiped.
	 */
	public boolean swipeEnabled = true;

	/**
	 * Whether or not this image sequence can be tapped.
	 */
	public boolean tapEnabled = true;

	/**
	 * The frame rate for autoplay.
	 */
	public float framesPerSecond = 16f;

	/**
	 * If true, image sequence will be autoplayed (from first to last image) when it is visible.
	 */
	public boolean autoStart = false;

	/**
	 * Delay, in milliseconds, to wait before autostarting the animation.
	 * Ignored if autostart==false.
	 */
	public int autoStartDelay = 0;

	/**
	 * The loop count when autostarting the image sequence.
	 */
	public int loopCount = 0;

	/**
	 * When the image sequence is automatically playing, whether it should stop once it reaches the last image.
	 */
	public boolean autoPlayStopAtLast = false;

	/**
	 * Should the image order be reversed for playback.
	 */
	public boolean reverseImageOrder = false;

	/**
	 * Defaults: no autoplay, and 16 frames per second (62.5 ms per frame). The sequence is
	 * circular and swipe and tap are enabled. loopCount starts at 0, and assets stays null until a
	 * list is assigned.
	 */
	public ImageSequenceOverlay(String id)
	{
		super(id);
	}
}
