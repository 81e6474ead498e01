package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.utils.KeyValidator;

/**
 * The interface for an object that controls operations on a subject.
 * 
 * The requirement is implemented to allow the operation to pass parent control to their children,
 * thus allowing a single owner to control only a single "state changing" operation on it's subject.
 * 
 */
public interface OperationOwner extends KeyValidator
{
    /**
     * This is called by the operation when it is added to the operation manager. The Operation owner
     * will decide if it wants to associate this operation with itself. By associating it to itself,
     * it will be able to notify others than it is now modifying its state. It can also tell its
     * children that whenever they modify their own state, it's not their own decision.
     */
    public void registerOperation(Operation<?> operation);

    /**
     * Retrieves the current condition on the parent that controls the valid state of any child (who
     * provide a valid change key).
     * 
     * Can be null.
     */
    public Operation<?> getCurrentStateChangingOperation();

    /**
     * Notify a parent that an operation is complete. This does not automatically cause any particular
     * behavior, but ensures all operations are eventually managed.
     */
    public void operationComplete(Operation<?> operation);
}
