package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * OperationList for Updating and Downloading the contents of Dynamic Banners in a Collection
 */
public class PinCollectionDynamicBannersOperationList extends OperationList {

    /**
     * The generated Dagger adapter assigns these fields directly, so they must stay non-private.
     * They are null until members injection has run.
     */
    @Inject OperationFactory _operationFactory;
    @Inject SharedResourceUtils _sharedResourceUtils;

    private final Collection _collection;

    /**
     * @param collection the collection to pin
     */
    public PinCollectionDynamicBannersOperationList(final Collection collection) {
        super();
        this._collection = collection;
    }

    /**
     * Get an array of the operation items having a known size (preferable) or not.
     *
     * @return an array of the operation items
     */
    @Override
    protected OperationListItem[] getItems() {
        List<OperationListItem> itemList = new ArrayList<>();
        // Walks every chunk the collection holds now and iterates a copy of each chunk's elements,
        // so later changes to a chunk's list do not disturb this loop. A collection with no chunks
        // or no banners yields an empty array.
        for (ISignalingPagedChunk chunk : _collection.getChunks().getChunks()) {

            // clone the list of elements
            List<CollectionElement> collectionElements = chunk.getElementsClone();
            // iterate over the copy of the list of elements
            for (CollectionElement collectionElement : collectionElements) {
                ContentElement contentElement = collectionElement.getContentElement();
                // Only DynamicBanner elements get an item; any other content in the chunk is
                // skipped.
                if (contentElement instanceof DynamicBanner) {
                    final DynamicBanner banner = (DynamicBanner) contentElement;
                    // Each item captures its own banner and collectionElement, so the check and
                    // the submitted operation later act on that one element.
                    itemList.add(new OperationListItem() {
                        @Override
                        public boolean needsToPerformOperation() {
                            // The item is skipped only when three things hold: the banner is
                            // installed, its manifest JSON needs no update, and every shared
                            // resource in its map resolves to an installed latest version. One
                            // missing resource is enough to run it.
                            if (banner.isInstalled()) {
                                if (!_sharedResourceUtils.shouldUpdateManifestJson(banner)) {
                                    // manifestJson is up-to-date
                                    for (DynamicContentSharedResource resource : banner.getManifestJson().sharedResourcesMap.values()) {
                                        UnversionedReference<SharedResource> ref = resource.getSharedResource();
                                        SharedResource sharedResource = ref.getLatest();
                                        if (!sharedResource.isInstalled()) {
                                            // the SharedResource is not installed
                                            return true;
                                        }
                                    }

                                    // all referenced SharedResources are installed
                                    return false;
                                }
                            }

                            // banner not installed or manifestJson is not up-to-date
                            return true;
                        }

                        @Override
                        public Operation<OperationProgress> submitOperation() throws Exception {
                            Operation op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, collectionElement, banner, false);
                            // The factory hands back a freshly created operation list, so it is
                            // started here before being returned.
                            op.start();
                            return op;
                        }
                    });
                }
            }
        }

        // converting to array
        OperationListItem[] items = new OperationListItem[itemList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = itemList.get(i);
        }
        return items;
    }

    /**
     * Get the description of the Thread that executes a given subclass of Operation.
     *
     * @return the description of the Thread that executes this OperationList.
     */
    @Override
    public String getThreadDescription() {
        return this._collection.getId();
    }
}
