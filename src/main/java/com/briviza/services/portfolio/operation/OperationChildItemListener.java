package com.briviza.services.portfolio.operation;

/**
 * Bucket Listener updated about operation state changes
 */
public interface OperationChildItemListener {

	/**
	 * Interface that is notified whenever the item represented by an operation
	 * changes state
	 * @param operation
	 * @param state
	 */
	void onOperationChildItemStateChange(
			Operation<OperationProgress> operation, OperationState state);
}
