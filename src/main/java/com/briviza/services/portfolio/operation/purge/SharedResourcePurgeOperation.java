package com.briviza.services.portfolio.operation.purge;

import com.briviza.services.portfolio.model.SharedResource;

/**
 * Purges the downloaded files of a shared resource. Afterwards its manifest is forgotten and it
 * counts as not downloaded, so the next request downloads it again.
 */
public class SharedResourcePurgeOperation extends AbstractPurgeOperation {

    private final SharedResource _sharedResource;

    public SharedResourcePurgeOperation(SharedResource sharedResource) {
        super(sharedResource);
        _sharedResource = sharedResource;
    }

    @Override
    protected void markPurgeInProgress() throws Exception {
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
        _sharedResource.persist();
    }

    @Override
    protected void onPurged() throws Exception {
        _sharedResource.setManifestJson(_key, this, null);
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
        _sharedResource.persist();
    }
}
