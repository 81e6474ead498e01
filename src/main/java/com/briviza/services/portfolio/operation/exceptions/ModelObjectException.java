/*
 * Exception for model-object failures whose only user message is the localized no-results text for
 * an empty collection search.
 */
package com.briviza.services.portfolio.operation.exceptions;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.ViewerException;
import com.briviza.services.portfolio.ViewerExceptionCode;

public class ModelObjectException extends ViewerException {
	private static final long serialVersionUID = 1L;

	public ModelObjectException(ViewerExceptionCode code, String detailMessage,
			Throwable throwable) {
		super(code, detailMessage, throwable);
	}

	@Override
	public String getUserFacingErrorMessage() {
		String msg;
		
		switch(getErrorCode()) {
		case SEARCH_COLLECTION_NO_RESULTS:
			msg = MainApplication.getResourceString(R.string.no_results_found);
			break;
		// Every other code returns a fixed English string rather than a resource, so that text is
		// not localized.
		default:
			msg = "Unknown Model Object Exception";
			break;
		}

		return msg;
	}
}
