/*
 * Refreshes entitlements for one content element unless the element is already entitled, and logs
 * performance markers at the start and end. Any failure is reported to the logging service as an
 * EntitlementUpdateError against the element's id and then rethrown, so the operation fails.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.model.ContentElement;

import javax.inject.Inject;

public class RefreshEntitlementsOperation extends Operation<OperationProgress>
{
    //
    // Constructor
    //
    
    public RefreshEntitlementsOperation(final ContentElement<?> acquirableElement)
    {
        super(true /*mayRunOnBackgroundThread*/);
        _element = acquirableElement;
    }
    
    //
    // Operation Implementation
    //
    
    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));
        try
        {
            // An element that is already entitled skips the refresh, yet the Done marker below is
            // still logged.
            if (!_element.isEntitled())
                _entitlementService.refreshEntitlements(_element.getProductIds());
        }
        catch(final Exception ex)
        {
            _loggingService.createLogBuilder().setEntityId(_element.getId()).setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError).setMessage("Error updating entitlements").send();
            // Rethrowing makes doWork() fail, so the Done marker is skipped on this path.
            throw ex;
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
    }
    
    
    //
    // Private Members
    //
    
    private final ContentElement<?> _element;
    
    //
    // Injectables
    //
    
    @Inject EntitlementService _entitlementService;
    /**
     * Both fields are null until RefreshEntitlementsOperation$$InjectAdapter.injectMembers assigns
     * them, and doWork() relies on both.
     */
    @Inject LoggingService _loggingService;
}
