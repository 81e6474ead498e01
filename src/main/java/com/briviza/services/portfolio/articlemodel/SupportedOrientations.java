package com.briviza.services.portfolio.articlemodel;

/**
 * The supported orientations for an overlay.
 */
public enum SupportedOrientations
{
	/**
	 * Cannot be rotated.
	 */
	NONE("never"),
	/**
	 * Can always be rotated.
	 */
	BOTH("always"),
	/**
	 * Landscape only.
	 */
	LANDSCAPE_ONLY("landscape"),
	/**
	 * Portrait only.
	 */
	PORTRAIT_ONLY("portrait");

	private String _name;

	private SupportedOrientations(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * Matches the serialized words, not the constant names: "always" gives BOTH, "never" gives
	 * NONE, and "BOTH" throws. Case is ignored.
	 */
	public static SupportedOrientations fromString(String value)
	{
		if (value != null)
		{
			for (SupportedOrientations type : SupportedOrientations.values())
			{
				if (value.equalsIgnoreCase(type.toString()))
					return type;
			}
		}
		throw new IllegalArgumentException("Unknown orientation");
	}
}
