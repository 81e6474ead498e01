package com.briviza.services.portfolio.articlemodel;

/**
 * Attributes describing the behavior of a match binding target (i.e. multi-state overlays).
 */
public class MatchOverlayBinding implements IOverlayBinding
{
	/**
	 * The target of this binding.
	 */
	public String target;
	/**
	 * The attribute present on the target to match.
	 */
	public String attributeToMatch;
	/**
	 * The value of the attribute present on the target to match.
	 */
	public String valueToMatch;
	/**
	 * The attribute to set on the target if a match is found.
	 */
	public String attributeToSet;
	/**
	 * The value to set on the target if a match is found.
	 */
	public String valueToSetIfMatch;
	/**
	 * The value to set on the target if no match is found.
	 */
	public String valueToSetIfNoMatch;
}
