package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;

/**
 * Sets the PINNED_WITH_ERROR flag on a FilteredCollection.
 */
public class SetPinnedWithErrorOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    /**
     * @param collection the collection to flag
     */
    public SetPinnedWithErrorOperation(final FilteredCollection collection) {
        super(true);
        this._collection = collection;
        this._collectionId = collection.getId();
    }

    /**
     * Executes the actual Work.
     *
     * @throws Throwable allows any subclass to throw any throwable
     */
    @Override
    protected void doWork() throws Throwable {
        // The only skip is when PINNED_WITH_ERROR is already set. Unlike the in-progress step,
        // this one also applies to a PINNED collection.
        if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", FilteredCollection.PinState.PINNED_WITH_ERROR, _collectionId);
            _collection.setPinState(_key, this, FilteredCollection.PinState.PINNED_WITH_ERROR);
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
