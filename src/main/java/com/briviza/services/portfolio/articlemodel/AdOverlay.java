package com.briviza.services.portfolio.articlemodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An advertisement placeholder overlay.
 */
public class AdOverlay extends Overlay
{
	/**
	 * The provider for this ad.
	 */
	public String provider = "";
	/**
	 * The ad slot identifier for this ad.
	 */
	public String slotName = "";
	/**
	 * Keywords to set on this ad.
	 */
	public Set<String> keywords = new LinkedHashSet<>();
	/**
	 * Keywords that block this ad from being served.
	 */
	public Set<String> blockingKeywords = new LinkedHashSet<>();
	/**
	 * Additional key/value pairs to set on this ad
	 */
	public Map<String, String> keyValues = new LinkedHashMap<>();

	/**
	 * provider and slotName start as empty strings and all three collections start empty, so
	 * readers never meet null here. Insertion order is kept.
	 */
	public AdOverlay(String id)
	{
		super(id);
	}
}
