package com.briviza.services.portfolio.articlemodel;

/**
 * Attributes describing the behavior of an onEvent binding.
 */
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
	/**
	 * The type of event for this {@code OnEventBinding}.
	 */
	public enum Type
	{
		CLICK("click"),
		DOUBLECLICK("doubleclick"),
		ENTERVIEW("enterview");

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

		/**
		 * Matching ignores case, so "CLICK" and "click" both give CLICK. Null or unknown names
		 * throw IllegalArgumentException.
		 */
		public static Type fromString(String value)
		{
			if (value != null)
			{
				for (Type type : Type.values())
				{
					if (value.equalsIgnoreCase(type.toString()))
						return type;
				}
			}
			throw new IllegalArgumentException("Unknown event type value");
		}
	}

	/**
	 * The target of this {@code OnEventBinding} (i.e. the overlay name).
	 */
	public String target;
	/**
	 * The event type of this {@code OnEventBinding}.
	 */
	public Type type;
	/**
	 * The action to trigger when this event occurs.
	 */
	public BaseOverlayAction action;

	/**
	 * Only the event type is required here. target and action start null and are assigned later.
	 */
	public OnEventOverlayBinding(Type type)
	{
		this.type = type;
	}
}
