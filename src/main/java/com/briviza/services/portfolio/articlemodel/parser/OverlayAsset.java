/*
 * Mutable holder for one overlay asset's id, source, tag, type and size; type starts as RASTER
 * until it is assigned.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import com.briviza.services.portfolio.articlemodel.Dimension;

class OverlayAsset {

	public String id;
	public String source;
	public String tag;
	public AssetType type;
	public Dimension size;
	
	
	public OverlayAsset() {
		this.type = AssetType.RASTER;
	}
}
