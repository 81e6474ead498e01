/*
 * Lists the kinds of queued operation, each with a throttle window in nanoseconds and flags for
 * enabled, low priority and retry of non-terminal failures. OperationTaskQueue reads the window to
 * ignore repeat requests for a key and reads the retry flag to keep failed items for a later
 * retry.
 */
package com.briviza.services.portfolio.operation;

public enum OperationTaskType
{
    /**
     * 70000000000 ns is 70 seconds: once an item's operation is created, new requests for the same
     * key are ignored until that long has passed.
     */
    CARD_PREFETCH(70000000000L, true /* isEnabled */, true /* isLowPriority */, false /* isRetryNonTerminalFailuresEnabled */),
    COLLECTION_SHARED_RESOURCE_UPDATE_CHECK(10000000000L, true /* isEnabled */, true /* isLowPriority */, false /* isRetryNonTerminalFailuresEnabled */),
    SHARED_RESOURCE_UPDATE_CHECK(30000000000L, true /* isEnabled */, true /* isLowPriority */, false /* isRetryNonTerminalFailuresEnabled */),
    /**
     * A zero window turns throttling off, since OperationTaskQueue enables it only above zero;
     * only this type keeps failed items for retry.
     */
    DYNAMIC_BANNER_DOWNLOAD(0L /* throttleDuration */, true /* isEnabled */, false /* isLowPriority */, true /* isRetryNonTerminalFailuresEnabled */);
    
    OperationTaskType(long throttleDuration, boolean isEnabled, boolean isLowPriority, boolean retryNonTerminalFailures)
    {
        _throttleDurationNs = throttleDuration;
        _isEnabled = isEnabled;
        _isLowPriority = isLowPriority;
        _isRetryNonTerminalFailuresEnabled = retryNonTerminalFailures;
    }
    
    public boolean isEnabled()
    {
        return _isEnabled;
    }

    public boolean isLowPriority()
    {
        return _isLowPriority;
    }

    public boolean isRetryNonTerminalFailuresEnabled()
    {
        return _isRetryNonTerminalFailuresEnabled;
    }
    
    public long getThrottleDurationNs()
    {
        return _throttleDurationNs;
    }
    
    private volatile long _throttleDurationNs;
    private final boolean _isEnabled;
    private final boolean _isLowPriority;
    private final boolean _isRetryNonTerminalFailuresEnabled;
}
