/*
 * Holds manifest data: versions, the modification date, the index type and links, and resources
 * keyed by string. The resources map is final and created up front, so callers add to it in place.
 * isHtmlIndexType returns false when indexType is null.
 */
package com.briviza.services.portfolio.model.vo;

import com.briviza.services.portfolio.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class DynamicContentManifestDescriptor extends EntityDescriptor {
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public Date dateModified = null;
	public String indexType = null;
	public String indexHRef = null;
	public String overlaysHRef = null;
	public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
	public Resource[] sharedResources = null;
	
	public boolean isHtmlIndexType() {
		return "text/html".equals(indexType);
	}
}
