package com.briviza.services.portfolio.articlemodel;

/**
 * Sets the given property name and value for the target overlay.
 */
public final class SetPropertyOverlayAction extends OverlayAction
{
	/**
	 * The name of the property to set on the target.
	 */
	public String propertyName;
	/**
	 * The value of the property to set on the target.
	 */
	public String propertyValue;
}
