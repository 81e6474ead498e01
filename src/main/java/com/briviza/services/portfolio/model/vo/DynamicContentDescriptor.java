package com.briviza.services.portfolio.model.vo;

import java.io.File;

public abstract class DynamicContentDescriptor extends ContentDescriptor{
	// root folder of the content
	public File root = null;
	
	/**
	 * Stays null until set, so it is neither true nor false by default.
	 */
	public Boolean isTrustedContent=null;
}
