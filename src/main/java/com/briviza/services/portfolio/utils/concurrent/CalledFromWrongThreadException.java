package com.briviza.services.portfolio.utils.concurrent;

/**
 * Thrown when method is called from the wrong thread.
 */
public class CalledFromWrongThreadException extends RuntimeException {

	private static final long serialVersionUID = -2198043386254966905L;

	/**
	 * Unchecked, so callers are not forced to declare or catch it.
	 */
	public CalledFromWrongThreadException(String msg) {
		super(msg);
	}

}
