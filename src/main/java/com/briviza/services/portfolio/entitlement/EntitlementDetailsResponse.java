/*
 * Entitlement response carrying a list of descriptors, empty but non-null by default.
 */
package com.briviza.services.portfolio.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementDetailsResponse extends EntitlementResponse {

    public List<EntitlementDescriptor> entitlements = new ArrayList<EntitlementDescriptor>();
}
