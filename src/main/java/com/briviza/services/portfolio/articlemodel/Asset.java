package com.briviza.services.portfolio.articlemodel;

import android.net.Uri;

/**
 * An asset containing the needed resources to download or cache data for a piece of content, including urls and filenames.
 */
public abstract class Asset
{
	/**
	 * The remote asset resource identifier of this asset.
	 */
	public Uri uri;
	/**
	 * The local file name of this asset.
	 */
	public String source;
	/**
	 * The size of this asset. Missing dimensions indicate that the size is unknown.
	 */
	public Dimension size;

	public Asset(Uri uri, String source, Dimension size)
	{
		// Precondition: uri must be non-null. The assert is checked only when assertions are
		// enabled. source and size are stored as given.
		assert uri != null;
		this.uri = uri;
		this.source = source;
		this.size = size;
	}
}
