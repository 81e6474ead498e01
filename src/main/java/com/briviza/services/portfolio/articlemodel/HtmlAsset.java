package com.briviza.services.portfolio.articlemodel;

import android.net.Uri;

/**
 * An asset model that can hold the information of the resources needed for a Html overlay.
 */
public class HtmlAsset extends Asset
{

	/**
	 * Adds nothing to Asset. The subtype only marks the asset as HTML content.
	 */
	public HtmlAsset(Uri uri, String source, Dimension size)
	{
		super(uri, source, size);
	}
}
