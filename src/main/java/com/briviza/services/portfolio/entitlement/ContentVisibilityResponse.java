/*
 * Adds a timestamp, a duration of -1 by default, a hash and a null-by-default string-to-boolean
 * visibility map.
 */
package com.briviza.services.portfolio.entitlement;

import java.util.HashMap;

public class ContentVisibilityResponse extends EntitlementResponse {

	public long timestamp = 0;
	public long duration = -1;
	public String hash = null;
	public HashMap<String, Boolean> contentVisibilityMap = null;
}
