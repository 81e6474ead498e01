/*
 * Maps each overlay kind to its lowercase text form, which toString returns. fromString does the
 * reverse with a linear, case-sensitive scan over values().
 */
package com.briviza.services.portfolio.articlemodel.parser;

public enum OverlayType {
	AD("ad"), APPLICATION("application"), AUDIO("audio"), BUTTON("button"), CONTAINER("container"), HYPERLINK("hyperlink"), IMAGE("image"), IMAGE_PAN("imagepan"), IMAGE_SEQUENCE("360"), PANORAMA("panorama"), SCROLLABLE_FRAME("scrollable frame"), SLIDESHOW("slideshow"), VIDEO("video"), WEBVIEW("webview");

	
	private String _name;
	
	
	OverlayType(String name) {
		_name = name;
	}

	@Override
	public String toString() { return _name; }
	
	public static OverlayType fromString(String value) {
		if (value != null) {
			for (OverlayType type : OverlayType.values()) {
				if (value.equals(type.toString())) {
					return type;
				}
			}
		}
		// Null input, or a string that matches no entry exactly (for example "Image" instead of
		// "image"), throws IllegalArgumentException rather than returning null.
		throw new IllegalArgumentException("Unknown overlay type"); 
	}
}
