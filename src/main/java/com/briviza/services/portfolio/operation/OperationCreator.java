package com.briviza.services.portfolio.operation;

public interface OperationCreator {
	/**
	 * Returns a raw Operation, so the caller picks the progress type.
	 */
	Operation create();
	
	/**
	 * A String for debugging purposes
	 */
	String getStringForLogging();
}
