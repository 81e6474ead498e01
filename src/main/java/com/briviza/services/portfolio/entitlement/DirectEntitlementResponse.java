/*
 * Sign-in result fields, defaulting to code -1 and null strings.
 */
package com.briviza.services.portfolio.entitlement;

public class DirectEntitlementResponse {

    public int httpResponseCode = -1;
    public String token = null;
    public String errorCode = null;
}
