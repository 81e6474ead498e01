/*
 * Checked exception for parsing failures that logs its message or cause under the parsing category
 * as soon as it is constructed, even if it is never thrown.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

public class EntityDeliveryServiceParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public EntityDeliveryServiceParserException(String detailMessage) {
		super(detailMessage);
		DpsLog.e(DpsLogCategory.PARSING, detailMessage);
	}
	
	public EntityDeliveryServiceParserException(Throwable throwable) {
		super(throwable);
		DpsLog.e(DpsLogCategory.PARSING, throwable);
	}

}
