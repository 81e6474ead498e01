package com.briviza.services.portfolio.articlemodel;

/**
 * Sleeps for the specified amount of time.
 */
public final class SleepOverlayAction extends OverlayAction
{
	/**
	 * Time to sleep, in milliseconds.
	 */
	public int timeInMs = 0;
}
