package com.briviza.services.portfolio.operation;

/** The different states for an operation */
public enum OperationState
{
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    /**
     * OperationList runs item failure handling only for a child that ends in this state.
     */
    FAILED,
    CANCELLED;

}
