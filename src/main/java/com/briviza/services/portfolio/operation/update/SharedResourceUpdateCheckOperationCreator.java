/*
 * Builds a SharedResourceUpdateCheckOperation on demand for one shared resource reference and its
 * parent collection. Construction and wiring are left to the OperationFactory. Creating the
 * creator only stores its inputs, and no operation exists until create is called.
 */
package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationCreator;
import com.briviza.services.portfolio.operation.OperationFactory;

public class SharedResourceUpdateCheckOperationCreator implements OperationCreator
{
	private final UnversionedReference<SharedResource> _reference;
	private final Collection _parentCollection;
	private final String _sharedResourceId;
	private final OperationFactory _operationFactory;

	public SharedResourceUpdateCheckOperationCreator(UnversionedReference<SharedResource> reference, Collection parentCollection, OperationFactory operationFactory)
	{
		_reference = reference;
		_parentCollection = parentCollection;
		// The entity id is read once here, which needs reference to be non-null. Later logging
		// uses this stored string and does not call back into the reference.
		_sharedResourceId = _reference.getEntityId();
		_operationFactory = operationFactory;
	}

	@Override
	public Operation create()
	{
		// Each call goes back to the factory with the same stored reference and collection.
		return _operationFactory.createSharedResourceUpdateCheckOperation(_reference, _parentCollection);
	}

	@Override
	public String getStringForLogging()
	{
		// Returns the id captured at construction.
		return _sharedResourceId;
	}
}
