/*
 * Holds a map from integer keys to strings, which is null until assigned.
 */
package com.briviza.services.portfolio.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor {
	
	public Map<Integer, String> downSamples=null;

}
