package com.briviza.services.portfolio.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.briviza.services.portfolio.utils.FontUtils;

/**
 * Applies only the background color and opacity of a style, and leaves fields that are not set
 * unchanged.
 */
public class ChromeDrawerContainer extends LinearLayout implements ChromeView
{

	public ChromeDrawerContainer(Context context)
	{
		super(context);
	}

	public ChromeDrawerContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils)
	{
		if (ccsd != null)
		{
			if (ccsd.backgroundColor != null)
				setBackgroundColor(ccsd.backgroundColor);

			// setAlpha fades the children of this layout as well as its background.
			if (ccsd.backgroundOpacity != null)
				setAlpha(ccsd.backgroundOpacity);
		}
	}

}
