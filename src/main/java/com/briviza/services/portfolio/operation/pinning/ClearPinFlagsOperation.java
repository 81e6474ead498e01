package com.briviza.services.portfolio.operation.pinning;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;

/**
 * This operation simply clears the pinned state of a {@link FilteredCollection}. The operation must
 * still be submitted as there may be other {@link PinCollectionArticlesOperation} or other types of
 * operations queued before or after that need to be accounted for.
 */
public class ClearPinFlagsOperation extends Operation<OperationProgress>
{

	private final FilteredCollection _collection;

	private final String _collectionId;

	public ClearPinFlagsOperation(final FilteredCollection collection)
	{
		super(true);
		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable
	{
		DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
		_collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
		_collection.persist();
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
