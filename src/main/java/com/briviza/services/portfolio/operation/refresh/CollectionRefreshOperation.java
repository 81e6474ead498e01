/*
 * Refreshes a collection through the base entity refresh, then lets the dependency helper update
 * the collection's children from the newly parsed descriptor.
 */
package com.briviza.services.portfolio.operation.refresh;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionRefreshOperation extends EntityRefreshOperation
{
	@Inject CollectionDependencyHelper _helper;

	private final Collection _collection;

	public CollectionRefreshOperation(final Collection collection)
	{
		super(collection);
		_collection = collection;
	}

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		final CollectionDescriptor cd = (CollectionDescriptor)newDesc;
		// The last flag is true when the descriptor has no visibility response, or has one without
		// a visibility map. The third argument is always false here.
		_helper.updateDependencies((CollectionDescriptor)newDesc, _collection, false, cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
	}
}
