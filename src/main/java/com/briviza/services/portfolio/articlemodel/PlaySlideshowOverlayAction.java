package com.briviza.services.portfolio.articlemodel;

/**
 * Plays a slideshow (multiple overlay states).
 */
public final class PlaySlideshowOverlayAction extends OverlayAction
{
	/**
	 * If true, the slideshow stops at its end.
	 */
	public boolean stopAtEnd = false;
	/**
	 * The number of msecs to wait before displaying the next state.
	 */
	public int delayInMs = 2000;
	/**
	 * If true, the states of the slideshow should be played in reverse order.
	 */
	public boolean reverseDirection = false;
	/**
	 * If true, stops an existing slideshow or behaves like a regular {@link PlaySlideshowOverlayAction}.
	 */
	public boolean toggle = false;
	/**
	 * Optional state transition duration (an animated transition from one state to the other) for this action.
	 */
	public int stateTransitionDurationInMs = 0;
}
