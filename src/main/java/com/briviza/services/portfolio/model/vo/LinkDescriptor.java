/*
 * Holds a link's href and name, an optional down-samples descriptor and a map of extra data, all
 * null by default.
 */
package com.briviza.services.portfolio.model.vo;

import java.util.Map;

public class LinkDescriptor {
	
	public String href=null;
	public String name=null;
	public DownSamplesLinkDescriptor downSamplesDescriptor=null;
	public Map<String, Object> otherData=null;

}
