package com.briviza.services.portfolio.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A {@link FrameLayout} that can be used as the content view for a {@link CollectionDrawerLayout}.
 */
public class CollectionDrawerLayoutContentView extends FrameLayout
{
	public CollectionDrawerLayoutContentView (final Context context)
	{
		super (context);
	}

	public CollectionDrawerLayoutContentView (final Context context, final AttributeSet attrs)
	{
		super (context, attrs);
	}

	public CollectionDrawerLayoutContentView (final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}

	@Override
	public void addChildrenForAccessibility (final ArrayList <View> outChildren)
	{
		// Only visible children are added, in reverse child order
		final int childCount = getChildCount ();

		// A FrameLayout draws later children on top, so walking backwards lists the topmost child
		// first. INVISIBLE and GONE children contribute nothing.
		for (int i = childCount - 1; i >= 0; i--)
		{
			final View child = getChildAt (i);

			if (child.getVisibility () == View.VISIBLE)
			{
				child.addChildrenForAccessibility (outChildren);
			}
		}
	}
}
