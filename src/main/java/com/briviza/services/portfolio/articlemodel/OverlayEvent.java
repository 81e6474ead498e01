package com.briviza.services.portfolio.articlemodel;

/**
 * All events that an overlay container can handle.
 */
public class OverlayEvent
{
	/**
	 * The types of container events.
	 */
	public enum Type
	{
		/** A vertical swipe gesture (swipe or page in vertical direction). */
		VERTICAL_SWIPE("verticalSwipe"),
		/** A horizontal swipe gesture (swipe or page in horizontal direction). */
		HORIZONTAL_SWIPE("horizontalSwipe");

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
		 * Exact, case-sensitive match, so "verticalswipe" throws. The camel-case spelling must be
		 * used.
		 */
		public static OverlayEvent.Type fromString(String value)
		{
			if (value != null)
			{
				for (OverlayEvent.Type type : Type.values())
				{
					if (value.equals(type.toString()))
						return type;
				}
			}
			throw new IllegalArgumentException("Unknown container event type");
		}
	}

	/**
	 * handler and type are set independently. Both fields start null, and reverseDirection starts
	 * false.
	 */
	public enum Handler
	{
		SCROLL("scroll"),
		CHANGE_STATE("changeState");

		private String _name;

		private Handler(String name)
		{
			_name = name;
		}

		@Override
		public String toString()
		{
			return _name;
		}

		/**
		 * Matching is as strict as in Type: "changeState" resolves, "changestate" throws, and null
		 * always throws.
		 */
		public static Handler fromString(String value)
		{
			if (value != null)
			{
				for (Handler handler : Handler.values())
				{
					if (value.equals(handler.toString()))
						return handler;
				}
			}
			throw new IllegalArgumentException("Unknown container event handler");
		}
	}

	/**
	 * The handler bound to this container event.
	 */
	public Handler handler;

	/**
	 * The container event type.
	 */
	public Type type;

	/**
	 * True if the gesture is reversed for this event. False otherwise.
	 */
	public boolean reverseDirection = false;
}
