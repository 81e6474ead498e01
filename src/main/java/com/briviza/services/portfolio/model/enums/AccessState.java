/*
 * Maps access-level names to enum constants and back; parsing ignores case and returns null for
 * null or unrecognised input.
 */
package com.briviza.services.portfolio.model.enums;

public enum AccessState
{
	FREE, METERED, PROTECTED;

	public static AccessState parse(String state)
	{
		AccessState acs = null;
		if (state != null)
		{
			// Lowercasing first lets "Metered" and "METERED" both parse to METERED.
			String lcState = state.toLowerCase();
			if (lcState.equals("free"))
			{
				acs = FREE;
			}
			else if (lcState.equals("metered"))
			{
				acs = METERED;
			}
			else if (lcState.equals("protected"))
			{
				acs = PROTECTED;
			}
		}
		return acs;
	}


	@Override
	public String toString()
	{
		return (this == AccessState.FREE) ? "free" : (this == AccessState.METERED) ? "metered"
				: (this == AccessState.PROTECTED) ? "protected"	: null;
	}
}
