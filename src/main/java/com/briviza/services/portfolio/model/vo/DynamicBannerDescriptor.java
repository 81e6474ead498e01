/*
 * Adds no members, so it differs from its parent only by its type.
 */
package com.briviza.services.portfolio.model.vo;

public class DynamicBannerDescriptor extends DynamicContentDescriptor {
}
