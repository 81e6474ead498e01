/*
 * Lists the marketplace options: GOOGLE or NONE.
 */
package com.briviza.services.portfolio.model.enums;

public enum Marketplace
{
    GOOGLE,
    NONE
}
