/*
 * Chains the three steps a shared resource needs before its files are on disk: download
 * manifest.json, parse it, then download the files it lists. Each step checks state on the
 * SharedResource to decide whether it still has to run. Its submit method fetches or creates that
 * step's operation from the resource and resumes it. The steps are returned in a fixed order
 * because each one reads what the step before it produced.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList
{
	private final Collection							_collection;
	private final DynamicContent					_dynamicContent;
	private final SharedResource						_sharedResource;
	private final FileListDownloadOperation.DownloadTaskProgressListener 	_progressListener;
	
	public SharedResourceDownloadOperationList(	Collection collection,
												DynamicContent dynamicContent,
												SharedResource sharedResource,
												FileListDownloadOperation.DownloadTaskProgressListener progressListener)
	{		
		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResource = sharedResource;
		_progressListener = progressListener;
	}
	
	@Override
	protected OperationListItem[] getItems()
	{
		OperationListItem jsonDownload = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// If the json for the shared resource has now been downloaded, then we can move on to downloading
				// the actual shared resource AND/OR parsing the json			
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				// getOrCreate lets a step reuse an operation the resource already holds. resume is
				// called on whatever operation comes back.
				Operation op = _sharedResource
						.getOrCreateSharedResourceJsonDownloadOperation(_collection,_dynamicContent);
				op.resume();
				return op;
			}
		};
		
		// Parsing opens the manifest.json that the first step writes under the resource root, so
		// this step must run after the download.
		OperationListItem jsonParse = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Parse the JSON if we don't have it yet
				return _sharedResource.getManifestJson() == null;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
				op.resume();
				return op;
			}
		};

		// The file download reads getManifestJson().resources, so it has to come after the parse
		// step has set the descriptor.
		OperationListItem primaryDownload = new OperationListItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Download the shared resource files if they haven't been downloaded yet
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _sharedResource
						.getOrCreateSharedResourceDownloadOperation(_progressListener);
				op.resume();
				return op;
			}
		};
		
		// Return the desired order of download operations.
		return new OperationListItem[]{jsonDownload,jsonParse,primaryDownload};
	}
}
