package com.briviza.services.portfolio.articlemodel;

/**
 * The justification to use when scaling an image overlay with non-isomorphic scaling behavior.
 */
public enum HorizontalJustification
{
	/**
	 * Justify to the left edge of the overlay.
	 */
	LEFT("left"),
	/**
	 * Justify to the right edge of the overlay.
	 */
	RIGHT("right"),
	/**
	 * Justify to the center (horizontally) of the overlay.
	 */
	CENTER("center");

	private String _name;

	private HorizontalJustification(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * Matching is case-sensitive against the lowercase names, so "Left" throws. Null or unknown
	 * input throws IllegalArgumentException instead of returning a default.
	 */
	public static HorizontalJustification fromString(CharSequence value)
	{
		if (value != null)
		{
			for (HorizontalJustification hj : HorizontalJustification.values())
			{
				if (hj.toString().contentEquals(value))
					return hj;
			}
		}
		throw new IllegalArgumentException("Unknown justification value");
	}
}
