/*
 * Collects manifest versions together with resources keyed by string, a list of shared resources,
 * and a map from each shared Resource to its join entry. All three collections are final and start
 * empty, so callers fill them in place. Resource does not override equals or hashCode, so
 * sharedResourcesMap matches keys by identity.
 */
package com.briviza.services.portfolio.model.vo;

import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestJsonDescriptor extends EntityDescriptor {
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
	public final List<Resource> sharedResources = new ArrayList<Resource>();
	// shared resources mapped to their join entries
	public final Map<Resource, DynamicContentSharedResource> sharedResourcesMap = new HashMap<Resource, DynamicContentSharedResource>();
    
}
