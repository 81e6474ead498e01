/*
 * Rebuilds the latest version of a filtered collection with fresh restricted-content visibility,
 * using only data held locally. It builds a descriptor from the current entity's id and self link
 * and asks the entitlement service for visibility over the current restricted-content metadata. It
 * updates the visibility expiry, then creates or reuses the matching filtered collection and makes
 * it the latest. Unlike the full update check, no new descriptor is fetched and the update is not
 * marked completed.
 */
package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;

import javax.inject.Inject;

public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation
{
	@Inject
	EntitlementService _entitlementService;

	private UnversionedReference<FilteredCollection> _collection;

	public CollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection)
	{
		super(collection);
		_collection = collection;
	}

	@Override
	protected void doWork() throws Throwable
	{
		//create descriptor with local child data to check restricted item visibility
		FilteredCollection currentEntity = _collection.getCurrent();
		CollectionDescriptor desc = new CollectionDescriptor();
		desc.entityId = currentEntity.getEntityId();
		desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
		desc.isSideloaded = false;
		desc.contentVisibilityResponse = _entitlementService.getContentVisibility(_collection.getCurrent().getRestrictedContentMetadataMap());
		// With no response the previous expiry stays; otherwise it becomes the response timestamp
		// plus its duration.
		if(desc.contentVisibilityResponse != null)
			_collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);

		//create new version of our collection
		FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
		latestEntity.persist();
		_collection.setLatest(latestEntity);
		_collection.persist();
	}

	@Override
	public String getThreadDescription()
	{
		return _collection.toString();
	}
}
