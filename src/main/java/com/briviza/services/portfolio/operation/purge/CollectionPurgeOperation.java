package com.briviza.services.portfolio.operation.purge;

import com.briviza.services.portfolio.model.FilteredCollection;

/**
 * Purges the downloaded files of a collection, such as the browse page thumbnails kept by pinning.
 * Afterwards the collection counts as not downloaded.
 */
public class CollectionPurgeOperation extends AbstractPurgeOperation {

    private final FilteredCollection _collection;

    public CollectionPurgeOperation(FilteredCollection collection) {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void markPurgeInProgress() throws Exception {
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
        _collection.persist();
    }

    @Override
    protected void onPurged() throws Exception {
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
        _collection.persist();
    }
}
