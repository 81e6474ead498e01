package com.briviza.services.portfolio.model.vo;

/**
 * Adds only a tap action to the inherited content fields.
 */
public class BannerDescriptor extends ContentDescriptor {
	// the tap action to be performed
	public String tapAction = null;
}
