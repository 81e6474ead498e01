/*
 * Exception for failed content distribution requests that keeps the request URL and response code
 * and turns its error code into a localized message for the user.
 */
package com.briviza.services.portfolio.operation.exceptions;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.ViewerException;
import com.briviza.services.portfolio.ViewerExceptionCode;

public class DistributionException extends ViewerException {
	private static final long serialVersionUID = 1L;

	private final int _responseCode;
	private final String _url;
	
	public DistributionException(ViewerExceptionCode code,
			String detailMessage, Throwable throwable,
			String url, int responseCode) {
		// The URL and code are appended right after the detail message, so "Fetch failed" with a
		// null URL and 404 gives "Fetch failedURL: Unknown, ResponseCode: 404".
		super(code, detailMessage
				+ "URL: " + ((url != null)? url : "Unknown") + ", ResponseCode: " + responseCode
			, throwable);
		
		_url = url;
		_responseCode = responseCode;
	}
	
	public String getUrl() {
		return _url;
	}
	
	public int getResponseCode() {
		return _responseCode;
	}
	
	@Override
	public String getUserFacingErrorMessage() {
		String msg;
		
		switch(getErrorCode()) {
		case NOT_FOUND:
			msg = MainApplication.getResourceString(R.string.content_not_found);
			break;
		case BAD_RESPONSE:
			msg = MainApplication.getResourceString(R.string.download_failed);
			break;
		case INVALID_TICKET:
			msg = MainApplication.getResourceString(R.string.update_error_invalid_ticket);
			break;
		// Any code other than the three cases above gets the generic update-error text.
		default:
			msg = MainApplication.getResourceString(R.string.update_error_issue_list);
			break;
		}

		return msg;
	}

}
