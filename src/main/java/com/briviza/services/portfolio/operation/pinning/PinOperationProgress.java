/*
 * Tracks a pin's progress as a current count against a maximum fixed at construction. The current
 * value is volatile, so a value set on one thread is seen by readers on other threads.
 */
package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.operation.OperationProgress;

/**
 * Progress of a pin operation.
 */
public class PinOperationProgress implements OperationProgress {

    private volatile long _currentProgress;
    private final long _maxProgress;

    public PinOperationProgress(final long maxProgress) {
        this._maxProgress = maxProgress;
    }

    @Override
    public long getMaxProgress() {
        return _maxProgress;
    }

    @Override
    public long getCurrentProgress() {
        return _currentProgress;
    }

    @Override
    public double getProgressPercent() {
        // Returns a fraction rather than a percentage: 25 of 200 gives 0.125.
        return (double) _currentProgress / _maxProgress;
    }

    public void setCurrentProgress(long currentProgress) {
        this._currentProgress = currentProgress;
    }
}
