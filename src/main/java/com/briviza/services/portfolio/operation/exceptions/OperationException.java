/*
 * Exception that carries an error code and message, with no cause and no override of the
 * user-facing message.
 */
package com.briviza.services.portfolio.operation.exceptions;

import com.briviza.services.portfolio.ViewerException;
import com.briviza.services.portfolio.ViewerExceptionCode;

public class OperationException extends ViewerException {
	private static final long serialVersionUID = 1L;

	public OperationException(ViewerExceptionCode errorCode, String msg) {
		super(errorCode, msg);
	}
	
}
