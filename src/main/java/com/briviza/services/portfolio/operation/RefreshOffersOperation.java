/*
 * Asks the injected EntitlementService to refresh the offers of one content element, logging a
 * performance entry before and after the call. The element is fixed at construction and the
 * service is filled in by members injection, so injection must happen before doWork runs.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.ContentElement;

import javax.inject.Inject;

/**
 *         Operation for refreshing the offers of a content element
 */
public class RefreshOffersOperation extends Operation<OperationProgress> {
	@Inject EntitlementService _entitlementService;

	private final ContentElement<?> _element;

	public RefreshOffersOperation(ContentElement<?> element) {
		super(false);

		_element = element;
	}

	/* (non-Javadoc)
	 * @see com.briviza.services.portfolio.operation.Operation#doWork()
	 */
	@Override
	protected void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));
		_entitlementService.refreshOffers(_element);
		// The "Done" entry is written only when refreshOffers returns normally; a thrown error
		// skips it and propagates out of doWork.
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
	}
}
