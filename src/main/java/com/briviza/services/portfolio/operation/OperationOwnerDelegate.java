package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.collection.SignalingHashMap;
import com.briviza.services.portfolio.utils.KeyValidator;
import com.briviza.services.portfolio.utils.ModificationKey;

import java.util.Map;

/**
 * A concrete implementation of OperationOwner.
 * 
 */
public class OperationOwnerDelegate implements OperationOwner
{
    /**
     * Handed only to the current state-changing operation. It is replaced when that operation
     * completes, so the old key stops validating.
     */
    protected volatile ModificationKey _modificationKey = new ModificationKey();

    // Current operations, keyed by operation id.
    private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    protected KeyValidator _parentValidator = null;

    public OperationOwnerDelegate(KeyValidator parentValidator)
    {
        this._parentValidator = parentValidator;
    }

    /**
     * Validate an incoming key for use in modifying the subject, falling back to the parent validator.
     */
    public synchronized boolean validateKey(ModificationKey key)
    { 
        // The key is compared by identity. A key that any ancestor validator accepts is also valid
        // here.
        return key == _modificationKey || (_parentValidator != null && _parentValidator.validateKey(key));
    };

    /**
     * Code for controlling operations on symbols issued by this parent.
     * 
     * The internal structure is thread safe through use of synchronized blocks.
     */
    private final Object _stateChangingOperationLock = new Object();
    private Operation _stateChangingOperation = null;

    public Map<String, Operation<?>> getCurrentOperations()
    {
        // Returns the live map, not a copy. Iterating callers should lock on it the way this class
        // does.
        return _currentOperations;
    }

    /**
     * Indicates when the state changing operation has changed
     */
    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {};

    /**
     * Retrieves the current condition on the parent that controls the valid state of any child (who
     * provide a valid change key).
     */
    public final Operation<?> getCurrentStateChangingOperation()
    {
        synchronized (_stateChangingOperationLock)
        {
            return _stateChangingOperation;
        }

    }

    /**
     * Sets the current condition on the parent that controls the valid state of any child (who provide
     * a valid change key).
     */
    public final void setCurrentStateChangingOperation(Operation<?> operation)
    {
        synchronized (_stateChangingOperationLock)
        {
            Operation oldOperation = _stateChangingOperation;
            _stateChangingOperation = operation;
            // Runs while holding the lock. An override must not wait on another thread that needs
            // this lock.
            onStateChangingOperationChange(oldOperation, operation);
        }

    }

    /**
     * By default, throws an illegal argument if the operation is incongruent with the existing state
     * change.
     */
    public final void registerOperation(Operation<?> operation)
    {
        // Only state-changing operations take the slot and get the key. Every operation is
        // recorded in _currentOperations.
        if (operation.isStateChanging())
        {
            synchronized (_stateChangingOperationLock)
            {
                // Make some consistency checks
                Operation<?> currentOp = getCurrentStateChangingOperation();
                // Registering the same operation again, or one with the same id, passes. A
                // different operation throws and is not added to the map.
                if ((currentOp != null) && !currentOp.equals(operation) && !currentOp.getId().equals(operation.getId()))
                {
                    DpsLog.d(
                            DpsLogCategory.OPERATIONS,
                            "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
                            operation.getClass().getSimpleName(), Integer.toHexString(operation.hashCode()),
                            operation._owner.getClass().getSimpleName(),
                            Integer.toHexString(operation._owner.hashCode()), currentOp.getClass().getSimpleName(),
                            Integer.toHexString(currentOp.hashCode()));

                    throw new IllegalArgumentException(
                            "Cannot add a StateChanging Operation when one already exists. Existing operation: "
                                    + currentOp);
                }

                // Skips the change callback when the same operation is registered again.
                if (currentOp != operation)
                {
                    setCurrentStateChangingOperation(operation);
                }

                operation.provideKey(_modificationKey);
            }
        }

        synchronized (_currentOperations)
        {
            _currentOperations.put(operation.getId(), operation);
        }
    }

    public void operationComplete(Operation<?> operation)
    {
        synchronized (_currentOperations)
        {
            _currentOperations.remove(operation.getId());
        }

        synchronized (_stateChangingOperationLock)
        {
            // Only completing the operation that holds the slot revokes the key. Completing any
            // other operation leaves both the key and the slot unchanged.
            if (getCurrentStateChangingOperation() == operation)
            {
                // Revoke all valid use of the key
                _modificationKey = new ModificationKey();

                setCurrentStateChangingOperation(null);
            }
        }
    }
}
