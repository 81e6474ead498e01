package com.briviza.services.portfolio.articlemodel;

/**
 * Changes the current target's state to the next state.
 */
public final class NextStateOverlayAction extends OverlayAction
{
	/**
	 * If true, the direction is forward (i.e. {@link #target}.state[0] -> {@link #target}.state[1] -> etc). Otherwise,
	 * the direction is backwards.
	 */
	public boolean isForwardDirection;
	/**
	 * If true, the target will not transition if it is at its last (forward) or first (backward) state.
	 */
	public boolean stopAtEnd = false;

	/**
	 * The direction is fixed at construction. stopAtEnd starts false and is set afterwards if
	 * needed.
	 */
	public NextStateOverlayAction(boolean isForwardDirection)
	{
		this.isForwardDirection = isForwardDirection;
	}
}
