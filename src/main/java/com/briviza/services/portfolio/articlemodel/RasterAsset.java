package com.briviza.services.portfolio.articlemodel;

import android.net.Uri;

/**
 * An asset model that can hold the information of the resources needed for a raster image.
 */
public class RasterAsset extends Asset
{
	/**
	 * Adds nothing to Asset. The subtype only marks raster image content.
	 */
	public RasterAsset(Uri uri, String source, Dimension size)
	{
		super(uri, source, size);
	}}
