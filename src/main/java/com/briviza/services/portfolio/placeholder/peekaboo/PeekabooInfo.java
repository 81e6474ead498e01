/*
 * Holds the mutable state of one slot as public fields, which PeekabooView reads to paint and
 * updates from download progress.
 */
package com.briviza.services.portfolio.placeholder.peekaboo;

import com.briviza.services.portfolio.collectionview.controller.AbstractEntityViewController;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;

public class PeekabooInfo {  
    public AbstractEntityViewController viewController = null;
    public int currentCollectionSize = 0;
    public boolean downloaded = false;
    /**
     * Epoch milliseconds; the progress handler subtracts it from the current time and divides by
     * 1000, so downloadDuration holds whole seconds and 0 is shown as N/A.
     */
    public Long downloadStartTime = 0L;
    public Long downloadDuration = 0L;
    public Operation<OperationProgress> operation = null;   
    public WindowLocation location = null;
    public IContentLifecycle.LifecycleState state = null;  
}
