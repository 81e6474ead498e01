/*
 * Unpins every unpinnable version of a collection's entity as an operation list. getItems asks
 * PinManager for those versions and skips any whose pin state is already NONE. For each remaining
 * version it adds one item that submits PinManager's unpin operation. When the unpin is
 * user-initiated, it also reports each download still in progress as cancelled by the user. Both
 * injected fields must be set before getItems is called.
 */
package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class UnpinCollectionOperationList extends OperationList {

	private final FilteredCollection _collection;

    private final boolean _isUserInitiated;

    @Inject
    PinManager _pinManager;

    @Inject
    CollectionEvents _collectionEvents;

	public UnpinCollectionOperationList(final FilteredCollection collection, final boolean isUserInitiated) {
        _collection = collection;
        _isUserInitiated = isUserInitiated;
	}

	@Override
    protected OperationListItem[] getItems() {

	    // Versions are looked up by the collection's entity id, so other versions of the same
	    // entity are unpinned too, not just the collection passed in.
	    Set<FilteredCollection> collections = _pinManager.getCollectionVersionsThatCanBeUnpinned(_collection.getEntityId());

        List<OperationListItem> listItems = new ArrayList<>();

	    for (final FilteredCollection collection : collections) {

	        // A version already in NONE gets no item, so an entity with nothing pinned yields an
	        // empty array.
	        if (collection.isPinStateSet(FilteredCollection.PinState.NONE) == false){

                // track the user cancelling a download in progress
                if (_isUserInitiated && (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
                        || collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT))){

                    // Tracked while the item list is being built, before any unpin operation is
                    // submitted, and only for user-initiated unpins of a download in progress,
                    // silent or not.
                    _collectionEvents.trackDownloadTerminatedByUserCancellation(collection);

                }

	            // The item always reports work to do. The loop variable is final, so each
	            // anonymous item captures and unpins its own version.
	            listItems.add(new OperationListItem() {

	                @Override
	                public boolean needsToPerformOperation() {
	                    return true;
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {

                        return _pinManager.unpinCollection(collection);

                    }

	            });

            }

	    }

        DpsLog.d(DpsLogCategory.PINNING, "Creating an unpin operation list with %d items for entityId=%s", listItems.size(), _collection.getEntityId());

        return listItems.toArray(new OperationListItem[listItems.size()]);

	}

}
