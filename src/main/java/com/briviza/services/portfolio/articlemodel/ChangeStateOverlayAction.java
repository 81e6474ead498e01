package com.briviza.services.portfolio.articlemodel;

/**
 * Changes the current target's state to the one specified.
 */
public final class ChangeStateOverlayAction extends OverlayAction
{
	/**
	 * The state to change the target to.
	 */
	public String state;
}
