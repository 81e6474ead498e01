/*
 * Updates a collection in place from a descriptor, but only while both of them are still shells.
 */
package com.briviza.services.portfolio.operation.collection;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;

public class CollectionShellInPlaceUpdateOperation extends	Operation<OperationProgress> {
	private final Collection _collection;
	private final CollectionDescriptor _descriptor;

	public CollectionShellInPlaceUpdateOperation(Collection collection, CollectionDescriptor descriptor) {
		super(true);
		
		_collection = collection;
		_descriptor = descriptor;
	}

	/* (non-Javadoc)
	 * @see com.briviza.services.portfolio.operation.Operation#doWork()
	 */
	@Override
	protected void doWork() throws Throwable {
		// If either the descriptor or the collection is not a shell, doWork returns without
		// changing anything. The update passes the inherited _key, null as its second argument,
		// and false as its last.
		if(_descriptor.isShell && _collection.isShell()) {
			_collection.updateWith(_key, null, _descriptor, false);
		}
	}
}
