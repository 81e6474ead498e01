/*
 * Fetches every remaining page of a Collection. It repeatedly asks the collection to load the next
 * page of its leading chunk and blocks until each load finishes. The loop stops when the leading
 * chunk reports that it is complete. If the chunk is already complete at the start, the loop never
 * runs and only the final log line is written. A failed page load ends the operation with an
 * exception, and the constructor marks the operation as cancelable and pausable.
 */
package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.collection.CollectionLoadMoreElementsOperation;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

/**
 * Fetches all pages of a Collection.
 */
public class PinCollectionPagedChunksOperation extends Operation<OperationProgress> {

    private final Collection _collection;
    /**
     * The id is read once at construction and reused for logging and the thread description.
     */
    private final String _collectionId;

    /**
     * @param collection the collection to pin
     */
    public PinCollectionPagedChunksOperation(final Collection collection) {
        super(false);
        this._isCancelable = true;
        this._isPausable = true;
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

        ISignalingPagedChunk leadingChunk = _collection.getLeadingChunk();
        while (!leadingChunk.isComplete()) {
            // This check runs once before each page request, so a cancel or pause takes effect
            // between page loads rather than during one.
            checkForInterruption();

            DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s",
                    leadingChunk.currentSize(),
                    leadingChunk.totalSize(),
                    _collectionId);

            CollectionLoadMoreElementsOperation op = _collection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
            op.waitForCompletion();

            if (op.getState() == OperationState.FAILED) {
                Throwable throwable = op.getThrowable();

                // If the load failed without recording a cause, a generic Exception naming the
                // collection is thrown, so doWork never fails with a null throwable.
                if (throwable == null) {
                    throw new Exception("Failed to fetch the next page of collection " + _collectionId);
                } else {
                    throw throwable;
                }
            }

            // The leading chunk is read again after each load, so the loop condition tests
            // whichever chunk the collection now reports rather than the earlier reference.
            leadingChunk = _collection.getLeadingChunk();
        }
        DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s",
                leadingChunk.currentSize(),
                leadingChunk.totalSize(),
                _collectionId);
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
