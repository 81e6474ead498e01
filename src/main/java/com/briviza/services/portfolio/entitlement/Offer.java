package com.briviza.services.portfolio.entitlement;

/**
 * An offer to buy one product of a content element, filled by the EntitlementService from the
 * store's product details.
 */
public class Offer {

    /**
     * The product id, which is also the id a purchase is made for.
     */
    public String id = null;
    public String label = null;
    public String description = null;
    /**
     * The price as the store formats it, with its currency (e.g. "$0.99").
     */
    public String price = null;
    /**
     * The store's product type: "inapp" for a single purchase, "subs" for a subscription.
     */
    public String type = null;
    public boolean isFree = false;
}
