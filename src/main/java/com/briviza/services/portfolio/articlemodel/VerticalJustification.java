package com.briviza.services.portfolio.articlemodel;

/**
 * The justification to use when scaling an image overlay with non-isomorphic scaling behavior.
 */
public enum VerticalJustification
{
	/**
	 * Justify to the top edge of the overlay.
	 */
	TOP("top"),
	/**
	 * Justify to the bottom edge of the overlay.
	 */
	BOTTOM("bottom"),
	/**
	 * Justify to the center (vertically) of the overlay.
	 */
	CENTER("center");

	private String _name;

	private VerticalJustification(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * Case-sensitive match on "top", "bottom" or "center", and any CharSequence is accepted. Any
	 * other value, including null, throws IllegalArgumentException.
	 */
	public static VerticalJustification fromString(CharSequence value)
	{
		if (value != null)
		{
			for (VerticalJustification vj : VerticalJustification.values())
			{
				if (vj.toString().contentEquals(value))
					return vj;
			}
		}
		throw new IllegalArgumentException("Unknown justification value");
	}
}
