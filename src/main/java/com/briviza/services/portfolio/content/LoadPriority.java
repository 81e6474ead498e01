/*
 * Orders pieces of content for loading. The order is decided first by whether the content is a
 * tile background, then by lifecycle state, then by sub-priority, and finally by content type.
 * Only compareTo holds the ordering rules; the getters just expose the values it compares.
 */
package com.briviza.services.portfolio.content;

import com.briviza.services.portfolio.content.delegates.IContentLifecycle;

/**
 * This class holds the load priority of a piece of content.
 */
public class LoadPriority implements Comparable<LoadPriority>
{
	public enum ContentType
	{
		/**
		 * The declaration order matters because compareTo uses these ordinals as the last
		 * tie-breaker.
		 */
		OVERLAY_VIEWPORT, TILE_VIEWPORT, OVERLAY, TILE_FOREGROUND, OVERLAY_BACKGROUND, TILE_BACKGROUND
	}

	private final ContentType _contentType;

	private final IContentLifecycle.LifecycleState _lifecycleState;

	private final int _subPriority;

	public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority)
	{
		_contentType = contentType;
		_lifecycleState = lifecycleState;
		_subPriority = subPriority;
	}

	@Override
	public int compareTo(LoadPriority another)
	{
		// A null argument keeps -1, so a non-null priority sorts before null.
		int compareValue = -1;
		if (another != null)
		{
			// tile backgrounds are ordered before every other content type
			if (_contentType == ContentType.TILE_BACKGROUND)
			{
				if (another._contentType != ContentType.TILE_BACKGROUND)
					return compareValue;
			}
			else if (another._contentType == ContentType.TILE_BACKGROUND)
			{
				return 1;
			}

			// A lifecycle state with a higher ordinal sorts first: when this ordinal is greater,
			// the result stays -1.
			if (_lifecycleState.ordinal() <= another._lifecycleState.ordinal())
			{
				if (another._lifecycleState.ordinal() > _lifecycleState.ordinal())
				{
					compareValue = 1;
				}
				else
				{
					// A lower sub-priority sorts first. For example, 2 against 5 gives -3, so the
					// result stays -1.
					int difference = _subPriority - another._subPriority;
					if (difference > 0)
					{
						compareValue = 1;
					}
					else if (difference >= 0)
					{
						// With equal state and sub-priority, the higher type ordinal sorts first.
						// For example, OVERLAY_VIEWPORT against OVERLAY gives 2 - 0 = 2, so
						// OVERLAY comes first.
						compareValue = another._contentType.ordinal() - _contentType.ordinal();

					}
				}
			}
		}

		return compareValue;
	}

	public ContentType getContentType()
	{
		return _contentType;
	}

	public IContentLifecycle.LifecycleState getLifecycleState()
	{
		return _lifecycleState;
	}

	public int getSubPriority()
	{
		return _subPriority;
	}

	@Override
	public String toString()
	{
		return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
	}
}
