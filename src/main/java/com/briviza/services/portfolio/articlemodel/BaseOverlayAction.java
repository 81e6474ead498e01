package com.briviza.services.portfolio.articlemodel;

/**
 * A base class for all actions triggered by overlays.
 */
public abstract class BaseOverlayAction
{
	/**
	 * The number of times this action (or action group) should be executed.
	 */
	public int loopCount = 1;
}
