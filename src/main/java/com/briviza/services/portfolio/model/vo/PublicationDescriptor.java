package com.briviza.services.portfolio.model.vo;

import java.util.HashMap;
import java.util.List;

/**
 * topLevelContent starts empty rather than null. The sharing and search flags stay null until
 * supplied.
 */
public class PublicationDescriptor extends EntityDescriptor {
	
	// title of the publication
	public String title = null;
	// list of product ids
	public List<String> productIds = null;
	// list of top level content in the publication
	public HashMap<String, CollectionDescriptor> topLevelContent = new HashMap<String, CollectionDescriptor>();
	// if social sharing is enabled on this pub
	public Boolean socialSharingEnabled = null;
	// if search is enabled on this pub
	public Boolean searchEnabled = null;
	// if search preflight is enabled
	public Boolean searchPreflightEnabled = null;
	// if search production is enabled
	public Boolean searchProductionEnabled = null;
	

}
