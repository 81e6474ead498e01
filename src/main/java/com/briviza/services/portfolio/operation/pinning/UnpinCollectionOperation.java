/*
 * Clears the pinned state of one filtered collection as an operation. doWork sets and persists pin
 * state NONE, then holds off purge operations. While they are held off, it calls
 * unregisterPurgeBlocker with the collection for each purgeable element in the collection's
 * chunks, and then for the collection itself. Last, it dismisses the collection's swipeable
 * download notification. The PurgeManager and PinUtils fields are filled by injection after
 * construction and must be set before doWork runs.
 */
package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.collectionview.pinning.PinUtils;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.Purgeable;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

import java.util.List;

import javax.inject.Inject;

public class UnpinCollectionOperation extends Operation<OperationProgress> {

	private final FilteredCollection _collection;

    private final String _collectionId;

    @Inject
    PurgeManager _purgeManager;

    @Inject
    PinUtils _pinUtils;

	public UnpinCollectionOperation(final FilteredCollection collection) {

	    super(true);

	    _collection = collection;

	    // The id is read once here, so the log line and getThreadDescription don't have to call
	    // back into the collection.
	    _collectionId = collection.getId();

	}



    @Override
    protected void doWork() throws Throwable {

        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);

        // The state is set and persisted before any blocker is released, so a failure later in
        // doWork leaves the collection already stored as NONE.
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        _collection.persist();

        // This holds off purge operations while blockers are released one at a time. It is lifted
        // again after the loop and the collection's own release, or as soon as either one fails.
        _purgeManager.addPurgeOperationBlocker(this);
        try {

        // unregister the purge blockers of the collection's elements
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();

        for (ISignalingPagedChunk chunk : chunks){

            List<CollectionElement> collectionElements = chunk.getElements();

            for (CollectionElement collectionElement : collectionElements) {

                ContentElement contentElement = collectionElement.getContentElement();

                // Only Purgeable elements can be passed to unregisterPurgeBlocker, so any other
                // content element is skipped.
                if (contentElement instanceof Purgeable){

                    _purgeManager.unregisterPurgeBlocker( (Purgeable) contentElement, _collection, true, false);

                }

            }

        }

        _purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);

        } finally {
        _purgeManager.removePurgeOperationBlocker(this);
        }

        // Reached only when the try block finishes without throwing; if an unregister call fails,
        // the exception leaves doWork after the finally block and the notification is not
        // dismissed.
        _pinUtils.dismissSwipeableDownloadNotification(_collection);

	}

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

}
