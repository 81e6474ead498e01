/*
 * Loads a collection's elements at the given target synchronously, then persists the collection.
 */
package com.briviza.services.portfolio.operation.collection;

import com.briviza.services.portfolio.collectionview.controller.LoadAtTarget;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void> {
	private final Collection _collection;
	private final LoadAtTarget _loadAtTarget;

	public CollectionLoadElementsOperation(
			Collection collection, 
			LoadAtTarget loadAtTarget) {
		super(true);
		
		_collection = collection;
		_loadAtTarget = loadAtTarget;
	}

	/* (non-Javadoc)
	 * @see com.briviza.services.portfolio.operation.Operation#doWork()
	 */
	@Override
	protected void doWork() throws Throwable {
		_collection.loadAtSync(_loadAtTarget);
		// Persisting after the load stores the newly loaded state; if loadAtSync throws, nothing
		// is persisted.
		_collection.persist();
	}
}
