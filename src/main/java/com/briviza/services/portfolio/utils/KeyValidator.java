/*
 * Contract for deciding whether a ModificationKey is valid.
 */
package com.briviza.services.portfolio.utils;

public interface KeyValidator
{

	public boolean validateKey(ModificationKey key);

}
