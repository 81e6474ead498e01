/*
 * Defers building a collection-wide shared-resource update check until create is called, handing
 * the stored collection to the operation factory. The collection's name serves as its log label.
 */
package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationCreator;
import com.briviza.services.portfolio.operation.OperationFactory;

public class CollectionSharedResourceUpdateCheckOperationCreator implements OperationCreator
{
	private final Collection _collection;
	private final OperationFactory _operationFactory;
	
	public CollectionSharedResourceUpdateCheckOperationCreator(Collection collection, OperationFactory operationFactory)
	{
		_collection = collection;
		_operationFactory = operationFactory;
	}

	@Override
	public Operation create()
	{
		// Each call goes to the factory; no operation is kept here.
		return _operationFactory.createCollectionSharedResourceUpdateCheckOperation(_collection);
	}

	@Override
	public String getStringForLogging()
	{
		return _collection.getName();
	}

}
