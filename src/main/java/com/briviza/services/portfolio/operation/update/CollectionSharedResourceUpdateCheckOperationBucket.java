/*
 * Builds a bucket of update-check items for the shared resources of one collection. getItems asks
 * SharedResourceUtils for the collection's shared resource references and wraps each in an
 * anonymous item. needsToPerformOperation reports whether that reference still wants a check.
 * submitOperation queues a SHARED_RESOURCE_UPDATE_CHECK through the operation manager and resumes
 * the operation it gets back. The bucket starts with no download progress and does nothing extra
 * on success or failure.
 */
package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.FileListDownloadProgress;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationBucket;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationTaskType;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CollectionSharedResourceUpdateCheckOperationBucket extends OperationBucket
{
	private final Collection _collection;
	private final OperationFactory _operationFactory;
	private final SharedResourceUtils _sharedResourceUtils;
	
	/**
	 * This operation performs a batch of SharedResourceUpdateCheckOperation 
	 * operations for every shared resource in the given collection.
	 */
	public CollectionSharedResourceUpdateCheckOperationBucket(Collection collection, OperationFactory operationFactory, SharedResourceUtils sharedResourceUtils)
	{
		_collection = collection;
		_operationFactory = operationFactory;
		_sharedResourceUtils = sharedResourceUtils;
	}
	
	@Override
	protected OperationBucketItem[] getItems()
	{
		Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);
		List<OperationBucketItem> items = new ArrayList<>();
		
		// The loop variable is final so each anonymous item captures its own reference; an empty
		// set yields an empty array.
		for(final UnversionedReference<SharedResource> reference : sharedResources)
		{
			OperationBucketItem item = new OperationBucketItem()
			{
				
				@Override
				public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener)
						throws Exception
				{
					// The operation manager may return null, so resume is called only on a
					// returned operation, and a null is handed back to the caller as is.
					Operation op = _operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, reference, new SharedResourceUpdateCheckOperationCreator(reference, _collection, _operationFactory), true);
					if(op != null)
					{
						op.resume();
					}
					return op;
				}
				
				@Override
				public boolean needsToPerformOperation()
				{
					// References flagged for auto update are left out of the check, matching the
					// skip in the non-bucket collection operation.
					return !reference.shouldTryAutoUpdate();
				}
			};
			items.add(item);
		}
		
		return items.toArray(new OperationBucketItem[items.size()]);
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress()
	{
		return null;
	}

	@Override
	protected void onOperationSuccess()
	{
	}

	@Override
	protected void onOperationFailure()
	{
		
	}
	
	

	
}
