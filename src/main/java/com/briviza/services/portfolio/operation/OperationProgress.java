package com.briviza.services.portfolio.operation;

/**
 * An interface to describe a class representing the operation progress.
 */
public interface OperationProgress
{
    /**
     * Returns the total progress expected for the operation.
     */
    public long getMaxProgress();

    public long getCurrentProgress();

    /**
     * OperationProgressHandler passes this to setProgress, which expects a value from 0 to 1.
     */
    public double getProgressPercent();
}
