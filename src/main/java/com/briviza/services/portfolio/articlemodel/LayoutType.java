package com.briviza.services.portfolio.articlemodel;

/**
 * The orientation to use when tiling overlay tiles.
 */
public enum LayoutType
{
	/**
	 * The overlay tiles will be laid out from top to bottom.
	 */
	VERTICAL("vertical"),
	/**
	 * The overlay tiles will be laid out from left to right.
	 */
	HORIZONTAL("horizontal");

	private String _name;

	LayoutType(String name)
	{
		_name = name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	/**
	 * Unlike the justification enums, matching ignores case, so "Vertical" resolves. Null or
	 * unknown values throw IllegalArgumentException.
	 */
	public static LayoutType fromString(String value)
	{
		if (value != null)
		{
			for (LayoutType type : LayoutType.values())
			{
				if (value.equalsIgnoreCase(type.toString()))
					return type;
			}
		}
		throw new IllegalArgumentException("Unknown layout");
	}
}
