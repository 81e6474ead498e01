package com.briviza.services.portfolio.model.vo;

/**
 * lastModified is a String, unlike the inherited Date fields.
 */
public class SharedResourceDescriptor extends EntityDescriptor {
	// shared resource modification date
	public String lastModified = null;
	
	
	

}
