/*
 * Runs child operations one at a time, in the order of the items a subclass supplies, and waits
 * for each child to finish before the next. For each item that needs work, it submits a child and
 * stores it as the current operation under this object's monitor. It forwards the child's state
 * changes to registered listeners and its progress into this operation's own progress. Pause,
 * resume and cancel act on this operation first and, if accepted, are passed on to the current
 * child. A failed child whose item treats failure as terminal ends the whole list.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;

import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

/**
 * An abstract operation that runs a list of child operations one after another.
 */
public abstract class OperationList extends Operation<OperationProgress>
{
    /**
     * One step of the list: needsToPerformOperation decides whether the step is skipped, and
     * submitOperation creates the child that doWork then waits on.
     */
    public abstract class OperationListItem
    {
        public abstract boolean needsToPerformOperation();

        public abstract Operation<OperationProgress> submitOperation() throws Exception;

        /**
         * Called after the child ends in FAILED and before isFailureTerminal is checked; the
         * default does nothing.
         */
        public void onFailure(Operation operation) throws Exception
        {

        }

        /**
         * The default true makes any child failure stop the list.
         */
        public boolean isFailureTerminal()
        {
            return true;
        }
    }

    /**
     * Set in doWork and read by cancel, pause, resume and listener registration, all under this
     * object's monitor; it is not reset after a child finishes.
     */
    private Operation<OperationProgress> _currentOperation = null;
    /**
     * Keyed by the caller's symbol, so registering the same symbol again replaces its listener,
     * and an entry can disappear once the symbol is no longer strongly referenced.
     */
    private final WeakHashMap<Object, OperationChildItemListener> _listeners =
            new WeakHashMap<Object, OperationChildItemListener>();

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler =
            new Signal.Handler<Operation<OperationProgress>>()
            {

                @Override
                public void onDispatch(Operation<OperationProgress> operation)
                {
                    // The state is read once so every listener sees the same value.
                    OperationState state = operation.getState();

                    synchronized (_listeners)
                    {
                        for (OperationChildItemListener l : _listeners.values())
                        {
                            l.onOperationChildItemStateChange(operation, state);
                        }
                    }
                }
            };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler =
            new Signal.Handler<Operation<OperationProgress>>()
            {

                @Override
                public void onDispatch(Operation<OperationProgress> data)
                {
                    // doWork passes null after each child finishes, which clears the progress
                    // forwarded to this operation.
                    updateProgress(data == null ? null : data.getProgress());
                }

            };

    public OperationList()
    {
        super(false);
        _isPausable = true;
        _isCancelable = true;
    }

    /**
     * The new listener is told the current child's state right away, instead of waiting for its
     * next change; the child is read under the monitor, but the callback runs outside it.
     */
    public void addOperationChildItemListener(Object symbol, OperationChildItemListener l)
    {
        synchronized (_listeners)
        {
            _listeners.put(symbol, l);
        }

        Operation<OperationProgress> operation;
        synchronized (this)
        {
            operation = _currentOperation;
        }

        if (operation != null)
        {
            l.onOperationChildItemStateChange(operation, operation.getState());
        }
    }

    public void removeOperationChildItemListener(Object symbol)
    {
        synchronized (_listeners)
        {
            _listeners.remove(symbol);
        }
    }

    @Override
    public boolean cancel()
    {
        // The child is only cancelled if this operation accepted the cancel; doing it under the
        // monitor pairs with the check in doWork, so a child being swapped in cannot be missed.
        if (super.cancel())
        {
            synchronized (this)
            {
                if (_currentOperation != null)
                {
                    _currentOperation.cancel();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean pause()
    {
        if (super.pause())
        {
            synchronized (this)
            {
                if (_currentOperation != null)
                {
                    _currentOperation.pause();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean resume()
    {
        if (super.resume())
        {
            synchronized (this)
            {
                if (_currentOperation != null)
                {
                    _currentOperation.resume();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void doWork() throws Throwable
    {
        // Null entries are skipped.
        for (OperationListItem item : getItems())
        {
            if (item == null)
            {
                continue;
            }

            if (item.needsToPerformOperation())
            {
                checkForInterruption();

                Operation<OperationProgress> operation = item.submitOperation();
                synchronized (this)
                {
                    // Generate a CancellationException if we got canceled during this time.
                    try
                    {
                        // cancel() may have run while submitOperation was in progress and seen the
                        // previous child; checking again under the monitor cancels the new child
                        // before it is stored.
                        checkForInterruption();
                    }
                    catch (CancellationException e)
                    {
                        operation.cancel();
                        throw e;
                    }

                    _currentOperation = operation;
                }

                // submitOperation may return null, in which case the step is passed over.
                if (_currentOperation != null)
                {
                    _currentOperation.getStateChangeSignal().add(_stateChangeHandler);
                    // Dispatching once by hand picks up the child's current state and progress,
                    // which may have changed before the handlers were attached.
                    _stateChangeHandler.onDispatch(_currentOperation);

                    _currentOperation.getProgressSignal().add(_progressChangeHandler);
                    _progressChangeHandler.onDispatch(_currentOperation);

                    _currentOperation.waitForCompletion();

                    _currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
                    _currentOperation.getProgressSignal().remove(_progressChangeHandler);
                    _progressChangeHandler.onDispatch(null);

                    // Only FAILED is handled here; a CANCELLED or COMPLETED child lets the loop go
                    // on to the next item.
                    if (_currentOperation.getState() == OperationState.FAILED)
                    {
                        // The item may have failed but not be in a terminal state.
                        item.onFailure(_currentOperation);
                        if (item.isFailureTerminal())
                        {
                            if (_currentOperation.getThrowable() != null)
                            {
                                // The child's own throwable is rethrown unchanged; if there is
                                // none, the failure is logged and this operation is marked FAILED
                                // instead.
                                throw _currentOperation.getThrowable();
                            }

                            DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
                            setState(OperationState.FAILED);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Items are run in array order and may contain nulls.
     */
    protected abstract OperationListItem[] getItems();
}
