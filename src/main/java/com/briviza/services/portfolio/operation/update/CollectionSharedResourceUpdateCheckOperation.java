package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationTaskType;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import java.util.Set;

/**
 * Runs one shared resource update check per shared resource in the collection. Each check is
 * queued through the operation manager and not run inline.
 */
public class CollectionSharedResourceUpdateCheckOperation extends Operation
{
	private final Collection _collection;
	private final OperationFactory _operationFactory;
	private final SharedResourceUtils _sharedResourceUtils;
	
	/**
	 * This operation performs a batch of SharedResourceUpdateCheckOperation 
	 * operations for every shared resource in the given collection.
	 */
	public CollectionSharedResourceUpdateCheckOperation(Collection collection, OperationFactory operationFactory, SharedResourceUtils sharedResourceUtils)
	{
		super(false);
		_collection = collection;
		_operationFactory = operationFactory;
		_sharedResourceUtils = sharedResourceUtils;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// get all shared resources specified in the current collection
		Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);
		DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Checking for shared resource updates. Found %d shared resources in collection %s", sharedResources.size(), _collection.getId());
		// make an update check for each shared resource reference
		for(UnversionedReference<SharedResource> reference : sharedResources)
		{
			// shared resources that need to be updated will not be queued
			if(reference.shouldTryAutoUpdate())
			{
				// A reference already flagged for auto update gets no check. A set that is empty
				// or fully flagged queues nothing.
				DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs update. Skipping update check. %s", reference.getEntityId());
				continue;
			}
			// The final argument is false here. The bucket variant passes true and resumes the
			// returned operation itself.
			_operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, reference, new SharedResourceUpdateCheckOperationCreator(reference, _collection, _operationFactory), false);
		}
	}

	@Override
	public String getThreadDescription()
	{
		// The thread is labelled by collection id, the same id as in the log line above.
		return _collection.getId();
	}
}
