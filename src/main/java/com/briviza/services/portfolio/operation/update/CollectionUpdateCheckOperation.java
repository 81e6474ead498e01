/*
 * Refreshes one filtered collection to its latest server version and records restricted-content
 * visibility with it. doWork fetches the newest descriptor. It then either reuses the visibility
 * cached in the previous version or asks the dependency helper for new visibility. It stores the
 * edge auth token on the current collection. When the factory has no filtered collection for the
 * descriptor yet, it updates dependencies, and then the new version is created, persisted and set
 * as latest. Search collections are left untouched.
 */
package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.ContentVisibilityResponse;
import com.briviza.services.portfolio.entitlement.EdgeAuthToken;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.FilteredCollectionData;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation
{
	@Inject
	CollectionDependencyHelper _helper;

	private UnversionedReference<FilteredCollection> _collection;
	private boolean _isTopLevelCollection;
	private boolean _forceVisibilityCheck;

	public CollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, boolean isTopLevelCollection, boolean forceVisibilityCheck)
	{
		super(collection);
		_collection = collection;
		_isTopLevelCollection = isTopLevelCollection;
		_forceVisibilityCheck = forceVisibilityCheck;
	}

	@Override
	protected void doWork() throws Throwable
	{
		FilteredCollection currentCollection = _collection.getCurrent();
		// Search collections skip the whole update, including logging and persistence.
		if(!currentCollection.isSearch())
		{
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(currentCollection));
			DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(currentCollection));

			CollectionDescriptor desc = (CollectionDescriptor)getLatestVersion();
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(currentCollection));
			DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(currentCollection));

			// A null descriptor ends the work with a thrown Throwable before any state is changed.
			if(desc == null)
			{
				Throwable t = new Throwable("Get latest version did not produce a new descriptor.");
				throw t;
			}
			
			// avoid making a restricted content visibility web request if the data is already cached locally
			if(!_forceVisibilityCheck &&
				_collection.getLatest().getEdsCollection().isSame(desc) && 
				_collection.getVisibilityExpireTimestamp() > System.currentTimeMillis() && 
				!_collection.shouldForceAutoUpdate() && 
				!_collection.shouldTryAutoUpdate() 
			)
			{
				// The cache is used only when nothing forces a check, the stored latest version
				// matches the new descriptor and the visibility expiry lies in the future. If the
				// previous version has no filtered data, the descriptor's visibility response is
				// left as getLatestVersion produced it.
				FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();
				if(previousData != null)
				{
					desc.contentVisibilityResponse = new ContentVisibilityResponse();
					desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
					desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
				}
			}
			else
			{
				// get restricted content visibility for all content in this filtered collection
				desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);
				// Expiry is the response timestamp plus its duration; for example, 1000 + 600
				// gives 1600. A null response leaves the old expiry in place.
				if(desc.contentVisibilityResponse != null)
					_collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
			}
			
			Collection edsCollection = currentCollection.getEdsCollection();
			edsCollection.setEdgeAuthToken( new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp, desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
			edsCollection.backgroundPersist();

			// processDependencies runs only for a descriptor the factory has no filtered
			// collection for, and before getOrCreateFilteredCollection, so an existing version is
			// reused without walking dependencies again.
			if(!_entityFactory.hasFilteredCollection(desc))
			{
				//update collection versions to include all dependencies
				processDependencies(desc);
			}

			// The new entity is persisted first. It is then set as latest on the reference, which
			// is marked completed and persisted last.
			FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
			latestEntity.persist();
			_collection.setLatest(latestEntity);
			_collection.setUpdateCompleted();
			_collection.persist();

			DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(currentCollection));
			DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(currentCollection));
		}
	}

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		CollectionDescriptor cd = (CollectionDescriptor)newDesc;
		// The flag passed last is true when the descriptor has no visibility response or the
		// response has no visibility map.
		_helper.updateDependencies((CollectionDescriptor)newDesc, _collection.getCurrent(), _isTopLevelCollection,
				cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
	}

	@Override
	public String getThreadDescription()
	{
		return _collection.toString();
	}
}
