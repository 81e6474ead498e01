/*
 * Builds a content item's shared-resource list from its parsed manifest JSON and records that step
 * as downloaded. It works only once: after the SHARED_RESOURCE_OBJECTS part is marked downloaded,
 * later runs do nothing. It reads getManifestJson, which must already be available when doWork
 * runs.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;

import java.util.ArrayList;

public class SetSharedResourcesOperation extends Operation<OperationProgress> {

    private final DynamicContent _dynamicContent;

    public SetSharedResourcesOperation(DynamicContent dynamicContent) {
        super(true);
        _isCancelable = true;
        _dynamicContent = dynamicContent;
    }


    @Override
    public void doWork() throws Throwable {
        // Once this part is marked downloaded, running the operation again does nothing.
        if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for content %s", _dynamicContent.getId());

            // set the complex shared resources as a list of resources.
            _dynamicContent.setSharedResources(_key, new ArrayList<>(_dynamicContent.getManifestJson().sharedResourcesMap.values()));

            // The part is marked downloaded only after the list has been set, and persist then
            // saves both changes.
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
            _dynamicContent.persist();

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for content %s", _dynamicContent.getId());
        }
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
