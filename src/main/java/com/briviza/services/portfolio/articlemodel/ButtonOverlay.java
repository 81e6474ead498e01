package com.briviza.services.portfolio.articlemodel;

/**
 * A button overlay provides a special interface that behaves like an image overlay and can have onEvent bindings.
 */
public class ButtonOverlay extends BindableOverlay
{
	/**
	 * The asset for the normal (default) button state.
	 */
	public Asset normalAsset;
	/**
	 * The asset for the down (pushed) button state.
	 */
	public Asset downAsset;
	/**
	 * The asset for the selected (toggled) button state.
	 */
	public Asset selectedAsset;
	/**
	 * The asset for the disabled button state.
	 */
	public Asset disabledAsset;
	/**
	 * The transition duration (in milliseconds) of state changes.
	 */
	public int stateTransitionDuration = 500;

	/**
	 * All four state assets start null. State changes animate over 500 ms by default, the same
	 * default as MultiStateOverlay.
	 */
	public ButtonOverlay(String id)
	{
		super(id);
	}
}
