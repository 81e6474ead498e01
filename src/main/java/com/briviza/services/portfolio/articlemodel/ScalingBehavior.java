package com.briviza.services.portfolio.articlemodel;

/**
 * The scaling behavior allowed for an image overlay.
 */
public enum ScalingBehavior
{
	/**
	 * Images will be scaled isomorphically.
	 */
	ISOMORPHIC("isomorphic"),
	/**
	 * Images will be scaled non-isomorphically, relying on {@link HorizontalJustification} and {@link VerticalJustification} to determine how the image will be shown in the scaled overlay area.
	 */
	ANISOMORPHIC("anisomorphic"),
	/**
	 * Images cannot be scaled.
	 */
	NONE("none");

	private String _name;

	private ScalingBehavior(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * Accepts any CharSequence and compares contents case-sensitively, so "None" throws. Null or
	 * unknown values throw IllegalArgumentException rather than defaulting to NONE.
	 */
	public static ScalingBehavior fromString(CharSequence value)
	{
		if (value != null)
		{
			for (ScalingBehavior type : ScalingBehavior.values())
			{
				if (type.toString().contentEquals(value))
					return type;
			}
		}
		throw new IllegalArgumentException("Unknown scaling behavior");
	}
}
