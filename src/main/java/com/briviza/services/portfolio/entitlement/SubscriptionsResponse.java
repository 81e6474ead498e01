package com.briviza.services.portfolio.entitlement;

/**
 * Response returned when calling to {@link EntitlementService#getSubscriptionInfo} operation.
 */
public class SubscriptionsResponse extends EntitlementResponse {
    /**
     * Subscriptions info.<br/>
     * Null if not existing / valid.
     */
    public String subscriptionState = null;
}
