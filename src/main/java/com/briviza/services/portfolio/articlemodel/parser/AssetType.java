/*
 * Names the rendition file kinds; fromString matches case-insensitively, so "WEB" gives HTML, and
 * an unknown name throws IllegalArgumentException.
 */
package com.briviza.services.portfolio.articlemodel.parser;

enum AssetType {
	RASTER("raster"), 
	PDF("pdf"), 
	HTML("web"), 
	;
	
	private String _name;
	
	AssetType(String name) {
		_name = name;
	}

	public String toString() {
		return _name;
	}
	
	static AssetType fromString(final String str) {
		for (AssetType a : values()) {
			if (str.equalsIgnoreCase(a.toString())) {
				return a;
			}
		}
		throw new IllegalArgumentException("Unknown asset type");
	}	
}
