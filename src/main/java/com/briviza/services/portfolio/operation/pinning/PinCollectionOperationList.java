/*
 * Pins a FilteredCollection by building an ordered list of OperationListItems for the
 * OperationList base to run. The steps are: clear pin flags on other pinned versions, mark this
 * collection in progress, fetch every paged chunk, download the elements, mark it pinned, and
 * finally unpin the other versions. The needsToPerformOperation of each item reads the
 * collection's current pin state. For example, on a rerun with PIN_IN_PROGRESS already set,
 * setPinInProgress reports no work while the downloads and setPinned do. The list of prior
 * versions is looked up once and shared by the first and last groups of items. Failures in the two
 * download steps go to onFailure.
 */
package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.collectionview.pinning.PinUtils;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * Downloads a whole collection into persistent local storage. Ensures that all elements of the collection are
 * downloaded, even the ones that haven't been loaded yet.
 */
public class PinCollectionOperationList extends OperationList {
    @Inject
    OperationFactory _operationFactory;
    @Inject
    PinUtils _pinUtils;
    @Inject
    PinManager _pinManager;
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * The element that references the collection; it is passed only to the factory that builds the
     * element download operation.
     */
    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;
    private final boolean _isSilent;
    /**
     * Null until priorPinnedVersions() first runs, after which it caches the filtered list for the
     * life of this object.
     */
    private List<FilteredCollection> _priorPinnedVersions;

    /**
     * @param collectionElement the element referencing the collection
     * @param collection the collection to pin
     * @param isSilent whether the collection is pinned with the silent in-progress state
     */
    public PinCollectionOperationList(final CollectionElement collectionElement, final FilteredCollection collection, final boolean isSilent) {
        this._collectionElement = collectionElement;
        this._collection = collection;
        this._isSilent = isSilent;
    }

    /**
     * @return _collection
     */
    public Collection getCollection() {
        return _collection;
    }

    /**
     * Asks the database for the other versions with the same entity id but a different id, then
     * drops those whose pin state is NONE. Because the result is cached, the versions unpinned at
     * the end are the same ones whose flags were cleared at the start, even if pin states change
     * in between.
     */
    private List<FilteredCollection>priorPinnedVersions() {
        if (_priorPinnedVersions == null) {
            // producing the list of other versions that will be unpinned
            _priorPinnedVersions = _databaseUtils.getOtherVersionFilteredCollections(_collection.getEntityId(), _collection.getId());

            // discarding unpinned versions
            Iterator<FilteredCollection> iterator = _priorPinnedVersions.iterator();
            while (iterator.hasNext()) {
                FilteredCollection collection = iterator.next();
                if (collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that removing from the list inside a for-each loop would throw.
                    iterator.remove();
                }
            }
        }
        return _priorPinnedVersions;
    }

    /**
     * Builds one item per prior pinned version; each one always reports work, so the clear
     * operation is resumed every time the list runs. Its empty onFailure keeps a failure here from
     * reaching this list's onFailure handler.
     */
    private List<OperationListItem> clearPinFlagsOnPriorVersions() {
        List<OperationListItem> ops = new ArrayList<>();
        for (final FilteredCollection priorVersion : priorPinnedVersions()) {
            ops.add(new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    return true;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Exception {
                    Operation op = priorVersion.getOrCreateClearPinFlagsOperation();
                    op.resume();
                    return op;
                }

                @Override
                public void onFailure(Operation op) throws Exception {
                }
            });
        }
        return ops;
    }

    /**
     * Builds the unpin items, which run after setPinned. Unlike the clear items, they check the
     * pin state when evaluated, so a version that has reached NONE by then is skipped.
     */
    private List<OperationListItem> unpinPriorVersions() {
        List<OperationListItem> ops = new ArrayList<>();
        for (final FilteredCollection priorVersion : priorPinnedVersions()) {
            ops.add(new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    return !priorVersion.isPinStateSet(FilteredCollection.PinState.NONE);
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Exception {
                    return _pinManager.unpinCollection(priorVersion);
                }

                @Override
                public void onFailure(Operation op) throws Exception {
                }
            });
        }
        return ops;
    }

    /**
     * Get an array of the operation items having a known size (preferable) or not.
     *
     * @return an array of the operation items
     */
    @Override
    protected OperationListItem[] getItems() {
        // This item only has work from NONE or PINNED_WITH_ERROR. A retry after an error therefore
        // re-enters the in-progress state, while a collection already PINNED or in progress is
        // left as it is.
        final OperationListItem setPinInProgress = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return _collection.isPinStateSet(FilteredCollection.PinState.NONE) || _collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _collection.getOrCreateSetPinInProgressOperation(_isSilent);
                op.resume();
                return op;
            }
        };

        // Download the paged chunks ...
        final OperationListItem downloadCollectionPagedChunks = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // The fetch is gated on either in-progress variant, so it has work only once
                // setPinInProgress has set one of them. A collection already PINNED skips this
                // step and the next two.
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _collection.getOrCreatePinPagedChunksOperation();
                op.resume();
                return op;
            }

            @Override
            public void onFailure(Operation op) throws Exception {
                // Routes the failure to the outer onFailure, which may mark the collection
                // PINNED_WITH_ERROR.
                PinCollectionOperationList.this.onFailure(op);
            }
        };

        // Download the collection elements ...
        final OperationListItem downloadCollectionElements = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // The factory creates a new bucket on each call, so it is started here, whereas
                // the get-or-create operations on the collection are resumed.
                Operation op = _operationFactory.createCollectionElementsDownloadOperationBucket(_collectionElement, _collection);
                op.start();
                return op;
            }

            @Override
            public void onFailure(Operation op) throws Exception {
                PinCollectionOperationList.this.onFailure(op);
            }
        };

        final OperationListItem setPinned = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Uses the same in-progress check as the two download items, so the PINNED flag
                // can only be set from an in-progress state.
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _collection.getOrCreateSetPinnedOperation();
                op.resume();
                return op;
            }
        };

        // The list returned by clearPinFlagsOnPriorVersions() is a new ArrayList, so the
        // collection's own steps and the unpin items can be appended to it in run order.
        List<OperationListItem> operationListItems = clearPinFlagsOnPriorVersions();
        operationListItems.add(setPinInProgress);
        operationListItems.add(downloadCollectionPagedChunks);
        operationListItems.add(downloadCollectionElements);
        operationListItems.add(setPinned);
        operationListItems.addAll(unpinPriorVersions());

        return operationListItems.toArray(new OperationListItem[operationListItems.size()]);
    }

    /**
     * Only a DistributionException that PinUtils judges non-recoverable leads to
     * PINNED_WITH_ERROR; recoverable ones and other throwables leave the pin state alone. The
     * method blocks until the error flag operation completes before returning.
     */
    private void onFailure(Operation op) throws Exception {
        Throwable throwable = op.getThrowable();
        if (throwable instanceof DistributionException && !_pinUtils.isRecoverableException((DistributionException) throwable)) {
            // signals that an irrecoverable error occurred during pinning of this Collection
            Operation operation = _collection.getOrCreateSetPinnedWithErrorOperation();
            operation.start();
            operation.waitForCompletion();
        }
    }

    /**
     * Get the description of the Thread that executes a given subclass of Operation.
     *
     * @return the description of the Thread that executes this OperationList.
     */
    @Override
    public String getThreadDescription() {
        // Names the thread after the collection's name rather than its id.
        return _collection.getName();
    }
}
