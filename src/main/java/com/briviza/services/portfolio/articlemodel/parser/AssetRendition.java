package com.briviza.services.portfolio.articlemodel.parser;

import android.net.Uri;

import com.briviza.services.portfolio.articlemodel.Dimension;

// Container for a asset rendition.
//   A rendition is a set of files to be presented together when viewing an asset.
class AssetRendition {
	public AssetType type;			// Rendition file type
	public String source;		    // Relative path from content asset root for this rendition
	public Uri uri;			        // Full URI for this rendition
	/**
	 * Width and height from the attributes, 0 when missing.
	 */
	public Dimension size;
	public boolean includesOverlays = false;
	/**
	 * Not set by ArticleXmlSaxParser, so false for renditions it builds.
	 */
	public boolean paginated = false;
}
