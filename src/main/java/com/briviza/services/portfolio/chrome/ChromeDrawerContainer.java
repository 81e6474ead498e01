/*
 * Layout container styled by the chrome theme. setCustomStyle sets the background color and, when
 * a background exists, its opacity, rounded to a 0–255 alpha (0.5 gives 128). A null style or
 * unset fields leave the view unchanged.
 */
package com.briviza.services.portfolio.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.briviza.services.portfolio.utils.FontUtils;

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
			// Color is set before opacity so that the alpha applies to the color drawable this
			// call creates.
			if (ccsd.backgroundColor != null)
				setBackgroundColor(ccsd.backgroundColor);

			// The opacity is applied to the background drawable only, so children stay opaque.
			if (ccsd.backgroundOpacity != null && getBackground() != null)
				getBackground().mutate().setAlpha(Math.round(ccsd.backgroundOpacity * 255));
		}
	}

}
