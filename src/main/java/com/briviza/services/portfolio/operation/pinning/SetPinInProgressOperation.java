package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;

/**
 * Sets the PIN_IN_PROGRESS or PIN_IN_PROGRESS_SILENT flag on a FilteredCollection.
 */
public class SetPinInProgressOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;
    private final boolean _isSilent;

    /**
     * @param collection the collection to flag
     * @param isSilent whether to set the silent in-progress flag
     */
    public SetPinInProgressOperation(final FilteredCollection collection, final boolean isSilent) {
        super(true);
        this._collection = collection;
        this._collectionId = collection.getId();
        this._isSilent = isSilent;
    }

    /**
     * Executes the actual Work.
     *
     * @throws Throwable allows any subclass to throw any throwable
     */
    @Override
    protected void doWork() throws Throwable {
        // A PINNED collection is never moved back to in-progress. From any other state, including
        // PINNED_WITH_ERROR, the chosen in-progress state is set.
        if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            FilteredCollection.PinState state = _isSilent ? FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT : FilteredCollection.PinState.PIN_IN_PROGRESS;
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", state, _collectionId);
            _collection.setPinState(_key, this, state);
            // The new state is persisted before the operation finishes, not left only in memory.
            _collection.persist();
        }
    }

    /**
     * Get the description of the Thread that executes a given subclass of Operation.
     *
     * @return the description of the Thread that executes this Operation.
     */
    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
