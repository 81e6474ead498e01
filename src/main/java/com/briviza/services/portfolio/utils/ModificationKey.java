/*
 * Empty type with no state, passed to KeyValidator.validateKey.
 */
package com.briviza.services.portfolio.utils;

public class ModificationKey
{

}
