/*
 * Stores a top and left integer position and a card type, all null until set.
 */
package com.briviza.services.portfolio.model.vo;

public class IslandDescriptor {
	
	public Integer top = null;
	public Integer left = null;
	public String cardType = null;
}
