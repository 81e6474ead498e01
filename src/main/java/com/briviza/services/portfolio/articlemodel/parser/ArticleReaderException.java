/*
 * A checked exception for article parse or access failures; each constructor also logs its message
 * or cause at error level under the content-processing category.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

/**
 * Exception for article parse or access errors
 */
public class ArticleReaderException extends Exception {
	private static final long serialVersionUID = -857706129862830410L;

	public ArticleReaderException(String message) {
		super(message);
		DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, message);
	}
	
	public ArticleReaderException(Throwable cause) {
		super(cause);
		DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, cause);
	}
}
