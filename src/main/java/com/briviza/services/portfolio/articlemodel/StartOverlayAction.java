package com.briviza.services.portfolio.articlemodel;

/**
 * Starts or restarts an animation sequence from its initial state.
 */
public final class StartOverlayAction extends OverlayAction
{
	/**
	 * If true, the animation will stop at the end of its sequence without starting over.
	 */
	public boolean stopAtEnd = false;
}
