package com.briviza.services.portfolio.entitlement;

/**
 * Base of the entitlement service's replies that EntitlementParser reads. The two members come
 * from the attributes of the reply's root element (see the formats in {@link EntitlementParser}).
 */
public class EntitlementResponse {

    /**
     * The status the service states in its reply, or -1 when the reply states none.
     */
    public int httpResponseCode = -1;

    /**
     * The error the service states in its reply, or null when it states none.
     */
    public String errorCode = null;
}
