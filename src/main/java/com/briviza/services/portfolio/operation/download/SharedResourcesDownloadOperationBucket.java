/*
 * Turns a list of shared resources into bucket items, one per resource. Each item starts a
 * download operation only when its resource is not installed. The injected OperationFactory builds
 * each operation from the collection, dynamic content and progress listener that the constructor
 * stored. The items are handed to the OperationBucket superclass through getItems. This class
 * reports no initial progress and adds nothing on success or failure.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.FileListDownloadProgress;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationBucket;
import com.briviza.services.portfolio.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Operation to download the shared resources for a manifest.json into asynchronous shared resource operations.
 */
public class SharedResourcesDownloadOperationBucket extends OperationBucket
{
	/**
	 * Set by member injection rather than by the constructor, so it stays null until injection has
	 * run, and submitOperation depends on it.
	 */
	@Inject OperationFactory             _operationFactory;
	
	private final Collection             _collection;

	private final DynamicContent         _dynamicContent;
	
	/**
	 * The list is kept by reference rather than copied, so getItems builds items from whatever the
	 * list holds when it runs.
	 */
	private final List<SharedResource>   _sharedResources;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

	public SharedResourcesDownloadOperationBucket(Collection collection, DynamicContent dynamicContent, List<SharedResource> sharedResources,
			FileListDownloadOperation.DownloadTaskProgressListener progressListener)
	{
		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResources = sharedResources;
		_progressListener = progressListener;
	}

	@Override
	protected OperationBucketItem[] getItems()
	{
		List<OperationBucketItem> itemList = new ArrayList<OperationBucketItem>();
		// Each resource gets its own item, and an empty list yields an empty array. The loop
		// variable is final so that the anonymous item can capture it.
		for(final SharedResource sharedResource: _sharedResources)
		{
			OperationBucketItem item = new OperationBucketItem()
			{
				@Override
				public boolean needsToPerformOperation()
				{
					// Installed resources report no work, so only missing ones are downloaded.
					return !sharedResource.isInstalled();
				}

				@Override
				public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
				{
					// Builds a per-resource operation from the factory and starts it before
					// returning it, so the caller receives an operation that has already been
					// started.
					Operation op = _operationFactory.createSharedResourceDownloadOperationList(_collection, _dynamicContent, sharedResource, _progressListener);
					op.start();
					return op;
				}
			};
			itemList.add(item);
		}

		// Copies the items into an array of exactly the list's size, so three resources fill
		// items[0] to items[2].
		OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
		for(int i=0; i<items.length; ++i)
		{
			items[i] = itemList.get(i);
		}

		return items;
	}
	
	@Override
	protected FileListDownloadProgress getInitialDownloadProgress()
	{
		// No progress is known before any item runs.
		return null;
	}

	@Override
	protected void onOperationSuccess()
	{
		//nothing here
	}

	@Override
	protected void onOperationFailure()
	{
		//nothing here
	}

	@Override
	public String getThreadDescription()
	{
		// Uses the dynamic content id, the same description the operation list for that content
		// returns.
		return _dynamicContent.getId();
	}
}
