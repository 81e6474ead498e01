package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.TimeUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.TaskQueue;
import com.briviza.services.portfolio.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Per-task-type queue: dedupes requests by key, throttles a key for the type's throttle duration
 * after it starts, and optionally keeps failed items for a later retry. All shared state is
 * guarded by this object's monitor.
 */
class OperationTaskQueue implements TaskQueue<OperationTaskQueueItem>
{
    /**
     * FIFO that contains the operations in this queue that haven't been run yet.
     */
    final private LinkedList<OperationTaskQueueItem> _inactiveOperationQueue = new LinkedList<OperationTaskQueueItem>();
    
    //
    // Constructor
    //
    
    OperationTaskQueue(OperationTaskType taskType, BackgroundExecutor executor, final TimeUtils timeUtils)
    {
        _taskType = taskType;
        // Only a positive duration turns throttling on; with 0 the throttle structures are never
        // touched.
        _isThrottlingEnabled = taskType.getThrottleDurationNs() > 0;
        // This object is the scheduler's task queue, and at most one item of this type runs at a
        // time.
        _scheduler = new TaskScheduler<OperationTaskQueueItem>(executor, this, 1 /* simultaneousTaskCount */);
        _timeUtils = timeUtils;

        // Allocate failed operation queue if needed
        _failedRetryOperationQueue = taskType.isRetryNonTerminalFailuresEnabled() ? new LinkedList<OperationTaskQueueItem>() : null;
    }
    
    @Override
    public synchronized boolean add(OperationTaskQueueItem task)
    {
        return _inactiveOperationQueue.add(task);
    }
    
    @Override
    public synchronized OperationTaskQueueItem poll()
    {
        // Items come out in FIFO order; null means the queue is empty.
        return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
    }
    
    public void pause()
    {
        _scheduler.pause();
    }
    
    public void resume()
    {
        _scheduler.resume();
    }
    
    //
    // Public Methods
    //

    public Operation requestOperation(final Object key, final OperationCreator builder, boolean createOperationImmediately)
    {
        // Returns an Operation only for an immediate request, either a new one that is not
        // throttled or the existing item of a duplicate. Otherwise it returns null, and a new
        // non-immediate request is scheduled instead.
        DpsLog.v(DpsLogCategory.OPERATIONS, "Requested operation. immediate=%b, %s:\"%s\"", createOperationImmediately, _taskType, builder.getStringForLogging());
        
        Operation operation = null;
        OperationTaskQueueItem operationTaskQueueItem;

        // Long-lived lock
        synchronized(this)
        {
            // If we already have one queued and matching, just use it.
            if (_pendingOperations.containsKey(key))
            {
                DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item is pending. Not creating a new one. %s:\"%s\"", _taskType, builder.getStringForLogging());

                // Remove from queue (maybe this should happen in task)
                OperationTaskQueueItem immediateOperationToReturn = createOperationImmediately ? _pendingOperations.get(key) : null;
                // Taking the item out of the inactive queue keeps the scheduler from also running
                // it; getOperation() hands back the same instance either way.
                if ( (immediateOperationToReturn != null) && (_inactiveOperationQueue.remove(immediateOperationToReturn)))
                {
                    DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item has not been started. Removing item from inactive queue before we return an immediate operation. %s:\"%s\"", _taskType, builder.getStringForLogging());
                }

                // Should we return an operation?
                return immediateOperationToReturn == null ? null : immediateOperationToReturn.getOperation();
            }
            else
            {
                // Are we throttling this content request?
                if (isOperationBeingThrottled(key))
                {
                    // Order is important. Ensure to check isOperationBeingThrottled() first as it cleans up the throttle queue
                    long remainingNs = _taskType.getThrottleDurationNs() - (_timeUtils.getElapsedRealtimeNanos() - _throttledObjects.get(key).startTimeNs);  // Will be in nanoseconds
                    // Integer division truncates, e.g. 45,500,000,000 ns left is logged as 45
                    // seconds.
                    long remainingSeconds = remainingNs == 0 ? 0: remainingNs / 1000000000;

                    // Throttling
                    DpsLog.v(DpsLogCategory.OPERATIONS, "Ignoring Operation request. Operation is being throttled for %d more seconds. %s:\"%s\"", remainingSeconds, _taskType, builder.getStringForLogging());
                    // A throttled request is dropped, not deferred; the caller must ask again
                    // after the window.
                    return null;
                }

                // Not throttling, add a new object
                operationTaskQueueItem = new OperationTaskQueueItem(key, builder, new Signal.Handler<Operation>()
                {
                    // Attached to the operation's removed signal, and also called with null when
                    // the builder creates no operation; null takes the completed path below.
                    @Override
                    public void onDispatch(Operation completedOp)
                    {
                        // The operation didn't complete; run the bookkeeping here
                        if ( (completedOp != null) && (completedOp.getState() != OperationState.COMPLETED) )
                        {
                            // We need the operation state.  An operation might be removed without having run if we fail with an offline error
                            OperationState operationState = completedOp.getState();

                            synchronized(OperationTaskQueue.this)
                            {
                                if (_pendingOperations.containsKey(key))
                                {
                                    OperationTaskQueueItem queueItem = _pendingOperations.remove(key);
                                    if (queueItem != null)
                                    {
                                        _inactiveOperationQueue.remove(queueItem);

                                        // Failed items wait here until
                                        // retryFailedOperationsIfNecessary(). The list exists only
                                        // when retries are enabled, which matches this check.
                                        if ( (operationState == OperationState.FAILED) && (_taskType.isRetryNonTerminalFailuresEnabled()) )
                                        {
                                            _failedRetryOperationQueue.add(queueItem);
                                        }
                                    }

                                    // Even if the operation hasn't been started, we might have thrown it into the throttle queue
                                    if (_isThrottlingEnabled)
                                    {
                                        // Clearing the throttle entry lets a failed key be
                                        // requested again at once.
                                        _throttledQueue.remove(queueItem);
                                        _throttledObjects.remove(key);
                                    }
                                }

                                DpsLog.v(DpsLogCategory.OPERATIONS, "Operation completed with status %s. %s:\"%s\"", operationState, _taskType, builder.getStringForLogging());
                            }

                            return;
                        }

                        // Operation completed: do the bookkeeping
                        synchronized(OperationTaskQueue.this)
                        {
                            // Throttle entries are kept here, so a completed key stays throttled
                            // until cleanupThrottleQueue() expires it.
                            _pendingOperations.remove(key);
                            DpsLog.v(DpsLogCategory.OPERATIONS, "Completed operation. %s:\"%s\"", _taskType, builder.getStringForLogging());
                        }
                    }
                }
                , _timeUtils)
                {
                    @Override
                    void onStartTimeChanged()
                    {
                        // The PriorityQueue doesn't reorder itself, so we remove before we reinsert
                        if (_isThrottlingEnabled)
                        {
                            synchronized (OperationTaskQueue.this)
                            {
                                // Remove and re-offer so the heap reflects the new start time.
                                _throttledQueue.remove(this);
                                _throttledQueue.offer(this);
                            }
                        }
                    }
                }
                ;

                // Registered before scheduling so a duplicate request arriving meanwhile finds it.
                _pendingOperations.put(key, operationTaskQueueItem);
                if (_isThrottlingEnabled)
                {
                    // Offered with a start time of -1, so it sorts last and is never expired
                    // before it starts.
                    _throttledQueue.offer(operationTaskQueueItem);
                    _throttledObjects.put(key, operationTaskQueueItem);
                }
            }
        }

        // Limit the amount of work we do in our expensive synchronize section
        if (createOperationImmediately)
        {
            // Created outside the lock so builder.create() and the signal hookup don't hold up
            // other requests.
            operation = operationTaskQueueItem.getOperation();
        }
        else
        {
            // We'll leave a marker to work with at a later time
            _scheduler.schedule(operationTaskQueueItem);
        }
        
        return operation;
    }
    
    /**
     * Forgets the key in every structure; an operation that was already created keeps running.
     */
    public synchronized void cancelOperation(Object key)
    {
        if (_pendingOperations.containsKey(key))
        {
            // TODO should we try to kill the operation as well?
            OperationTaskQueueItem operation = _pendingOperations.remove(key);
            if (operation != null)
            {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Cancelling operation request for %s:\"%s\"", _taskType, operation.builder.getStringForLogging());
                _inactiveOperationQueue.remove(operation);
                if (_taskType.isRetryNonTerminalFailuresEnabled())
                {
                    _failedRetryOperationQueue.remove(operation);
                }

                // A started item keeps its throttle entry, so the key stays throttled after
                // cancelling.
                if (_isThrottlingEnabled && (operation.startTimeNs == -1) )
                {
                    _throttledQueue.remove(operation);
                    _throttledObjects.remove(key);
                }
            }
        }
    }
    
    public OperationTaskType getOperationTaskType()
    {
        return _taskType;
    }
    
    //
    // Private Methods
    //
    
    private synchronized boolean isOperationBeingThrottled(Object key)
    {
        // With throttling off, no key is ever throttled.
        if (_isThrottlingEnabled)
        {
            // Drop expired entries before the lookup
            cleanupThrottleQueue();
            if (_throttledObjects.containsKey(key))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Pops entries whose age exceeds the throttle duration, oldest start first. With 10 s, an item
     * started at t=100 s is kept at t=110 s (equal age) and dropped at t=111 s.
     */
    private synchronized void cleanupThrottleQueue()
    {
        while (!_throttledQueue.isEmpty())
        {
            OperationTaskQueueItem queueItem = _throttledQueue.peek();

            // Items that haven't started yet sort last, so nothing older is left
            if (queueItem.startTimeNs == -1)
            {
                break;
            }

            long deltaSinceLastOperation = _timeUtils.getElapsedRealtimeNanos() - queueItem.startTimeNs;
            if (deltaSinceLastOperation <= _taskType.getThrottleDurationNs())
            {
                break;
            }

            DpsLog.v(DpsLogCategory.OPERATIONS, "Duration since last operation %d is greater than throttle duration %d. No longer preventing operation %s:\"%s\"", deltaSinceLastOperation, _taskType.getThrottleDurationNs(), _taskType, queueItem.builder.getStringForLogging());
            _throttledQueue.poll();
            _throttledObjects.remove(queueItem.key);
        }
    }
    
    //
    // Package Methods
    //
    
    void retryFailedOperationsIfNecessary()
    {
        // Snapshot and clear under the lock, then re-request outside it, since requestOperation()
        // takes the lock itself. Later failures land in the fresh list rather than in the copy
        // being iterated.
        if (_taskType.isRetryNonTerminalFailuresEnabled())
        {
            // We'll copy the current failed queue, then clean it out so that new failures don't gum up our logic
            LinkedList<OperationTaskQueueItem> failedOperations;
            synchronized(this)
            {
                DpsLog.d(DpsLogCategory.OPERATIONS, "Retrying %d operations of type %s", _failedRetryOperationQueue.size(), _taskType);
                failedOperations = new LinkedList<>(_failedRetryOperationQueue);
                _failedRetryOperationQueue.clear();
            }

            // Retry operations.  Re-request through the scheduler
            for (OperationTaskQueueItem item : failedOperations)
            {
                // Goes through the scheduler; a key that is pending or throttled at this point is
                // not requested again.
                requestOperation(item.key, item.builder, false /* createImmediately */);
            }
        }
    }
    
    //
    // Private Members
    //
    
    // contains all requested operations.  This list is cleared out (non-immediately) on completion and checked on a cancel
    final private Map<Object, OperationTaskQueueItem> _pendingOperations = new HashMap<Object, OperationTaskQueueItem>();
    
    // priority queue containing the throttled operations. We provide a compareTo to handle sorting by start time
    final private PriorityQueue<OperationTaskQueueItem> _throttledQueue = new PriorityQueue<OperationTaskQueueItem>();
    
    // quick lookup map for our throttled queue. Entries will be removed from both structures at the same time
    final private Map<Object, OperationTaskQueueItem> _throttledObjects = new HashMap<Object, OperationTaskQueueItem>();
    
    final private OperationTaskType _taskType;
    final private boolean _isThrottlingEnabled;
    final private TaskScheduler<OperationTaskQueueItem> _scheduler;
    final private TimeUtils _timeUtils;
    
    /**
     * Null when the task type has retries disabled; every use is guarded by
     * isRetryNonTerminalFailuresEnabled().
     */
    final private LinkedList<OperationTaskQueueItem> _failedRetryOperationQueue;
}
