package com.briviza.services.portfolio.entitlement;

/**
 * The project's access ticket from the entitlement service's project information. The
 * EntitlementHelper sends it with delivery requests that have no entitlement of their own:
 * the ticket base64-encoded, plus its signature and signing key id.
 */
public class ProjectAccessTicket {

    public String ticket = null;
    public String signature = null;
    public String signingKeyId = null;
}
