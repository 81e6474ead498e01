package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.TimeUtils;

/**
 * Simple data structure for items that need throttling to queue with our scheduler
 */
abstract class OperationTaskQueueItem implements Comparable<OperationTaskQueueItem>, Runnable
{
    private Operation _operation = null;
    private boolean _operationCreated = false;  // guards against creating the operation more than once

    public final Object key;
    public final OperationCreator builder;
    /**
     * -1 means not yet started. Volatile because getOperation() writes it outside any lock while
     * the owning queue reads it under its own lock.
     */
    volatile long startTimeNs = -1;
    final private Signal.Handler<Operation> _removedHandler;

    private final TimeUtils _timeUtils;

    OperationTaskQueueItem(Object key, OperationCreator builder, Signal.Handler<Operation> removedHandler, final TimeUtils timeUtils)
    {
        this.key = key;
        this.builder = builder;
        this._removedHandler = removedHandler;
        this._timeUtils = timeUtils;
    }

    /**
     * builder.create() runs once. Later calls return the cached result, null included, without
     * touching the start time or the signal again.
     */
    public Operation getOperation()
    {
        synchronized(this)
        {
            if (_operationCreated)
                return _operation;

            _operation = this.builder.create();
            _operationCreated = true;
        }

        // Throttle is based on the time the operation is requested
        startTimeNs = _timeUtils.getElapsedRealtimeNanos();
        // Called after the new start time is set so the throttle heap can re-sort this item.
        onStartTimeChanged();

        // The removed handler still runs, so the queue drops the pending key.
        if (_operation == null)
        {
            // For a null operation, we assume the work is already done
            _removedHandler.onDispatch(null);
            return null;
        }

        _operation.getRemovedSignal().add(_removedHandler);
        return _operation;
    }
    
    //
    // Runnable methods
    //
    @Override
    public void run()
    {
        // Scheduler entry point; a null operation leaves nothing to run.
        Operation operation = getOperation();
        if (operation != null)
            operation.run();
    }

    //
    // Comparable methods
    //
    @Override
    public int compareTo(OperationTaskQueueItem another)
    {
        // A null item sorts first
        if (another == null)
            return 1;

        // Simple equality
        if (startTimeNs == another.startTimeNs)
            return 0;

        // A -1 start time indicates it has not been started yet. Place it after started requests
        if (startTimeNs == -1)
            return 1;
        // Unstarted items sort after every started one, which lets cleanupThrottleQueue() stop at
        // the first -1.
        if (another.startTimeNs == -1)
            return -1;

        // If our request was made before the other
        return (startTimeNs < another.startTimeNs) ? -1 : 1;
    }

    /**
     * This is extremely inelegant, but necessary for augmenting the functionality of the PriorityQueue without
     * writing a new implementation. compareTo() depends on startTime. When the state of the operation which
     * determines the start time changes, the PriorityQueue doesn't reorder itself. We get around this by overriding this
     * method and explicitly forcing a reorder.
     */
    abstract void onStartTimeChanged();
}
