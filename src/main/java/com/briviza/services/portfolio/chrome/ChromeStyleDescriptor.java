/*
 * Mutable holder for one parsed style. A null field means the theme left it unset or invalid, and
 * it may be filled from a parent style. Colors are packed ARGB ints, and opacities are multiplied
 * by 255 where they are used.
 */
package com.briviza.services.portfolio.chrome;

public class ChromeStyleDescriptor
{
	public Integer backgroundColor;
	public Integer primaryColor;
	public Integer secondaryColor;
	public Float backgroundOpacity;
	public Float primaryOpacity;
	public Float secondaryOpacity;

	public String fontFace;
	public Integer fontColor;
	public Float fontOpacity;
	public Integer fontSize;
	public Integer fontColorHighlighted;
	public String fontFaceHighlighted;
	public Float fontOpacityHighlighted;

	public Integer selectionColor;
	public Float selectionOpacity;

	public Integer barStyle;

	public Integer hyperlinkFontColor;
	public String hyperlinkFontFace;
	public Float hyperlinkFontOpacity;


	/**
	 * Set by ChromeCustomization once inherited values are filled in, so later lookups skip that
	 * work.
	 */
	public boolean isResolved;

	public ChromeStyleDescriptor()
	{
		isResolved = false;
	}

}
