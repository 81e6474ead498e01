/*
 * Plain carrier of entitlement fields for the Entitlement constructor, which copies each one and
 * joins the sources with commas.
 */
package com.briviza.services.portfolio.entitlement;

import java.util.List;

public class EntitlementDescriptor {

    public String productId = null;
    public List<String> sources = null;
    public String subscriberId = null;
    public String subscriberType = null;
    public long duration = 0;
    public long timeStamp = 0;
    public String accessTicket = null;
    public String signature = null;
    public String signingKeyId = null;
}
