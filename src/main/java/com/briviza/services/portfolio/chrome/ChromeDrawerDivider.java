/*
 * Divider view styled by the chrome theme. When barStyle is 0 it becomes INVISIBLE but still takes
 * up layout space. Otherwise secondaryColor becomes its background and secondaryOpacity fades the
 * whole view. Opacity is applied only when a secondary color is set.
 */
package com.briviza.services.portfolio.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.briviza.services.portfolio.utils.FontUtils;

public class ChromeDrawerDivider extends View implements ChromeView
{

	public ChromeDrawerDivider(Context context)
	{
		super(context);
	}

	public ChromeDrawerDivider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils)
	{
		if (ccsd != null)
		{
			// Bar style 0 hides the separator.
			if ((ccsd.barStyle != null) && (ccsd.barStyle == 0))
			{
				setVisibility(View.INVISIBLE);
			}
			else
			{
				if (ccsd.secondaryColor != null)
				{
					setBackgroundColor(ccsd.secondaryColor);
					if (ccsd.secondaryOpacity != null)
						setAlpha(ccsd.secondaryOpacity);
				}
			}
		}
	}

}
