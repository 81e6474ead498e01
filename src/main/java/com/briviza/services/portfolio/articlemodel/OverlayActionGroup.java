/*
 * Models a group of overlay actions tagged with a Type parsed from its exact name; since it
 * extends the base action, a group can sit in another group's action list.
 */
package com.briviza.services.portfolio.articlemodel;

import java.util.List;

/**
 * A group containing one or more actions.
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
	public enum Type
	{
		SEQUENCE("sequence"),
		PARALLEL("parallel");

		private String _name;

		private Type(String name)
		{
			_name = name;
		}

		@Override
		public String toString()
		{
			return _name;
		}

		public static Type fromString(String value)
		{
			if (value != null)
			{
				for (Type type : Type.values())
				{
					// Matching is case-sensitive, so "Sequence" does not match and falls through
					// to the exception.
					if (value.equals(type.toString()))
						return type;
				}
			}
			// Null and unknown names both throw here; no null is returned.
			throw new IllegalArgumentException("Unknown group type");
		}
	}

	public Type type;
	/**
	 * The actions affected by this action group.
	 */
	public List<BaseOverlayAction> actions;

	public OverlayActionGroup(Type type)
	{
		this.type = type;
	}
}
