/*
 * Refreshes a search-result collection. After the collection helper has processed the new
 * descriptor, an empty result set is tracked in analytics, clears the cached collection metrics,
 * and fails the refresh. Otherwise the descriptor is marked as a search, and the keyword and self
 * href are copied from the existing collection, so the stored search keeps its identity.
 */
package com.briviza.services.portfolio.operation.refresh;

import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.analytics.SearchEvents;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.operation.exceptions.ModelObjectException;

public class SearchRefreshOperation extends CollectionRefreshOperation
{

	/**
	 * Kept here because the superclass's collection field is private.
	 */
	private final Collection _collection;
	private SearchEvents _searchEvents;
	private CollectionEvents _collectionEvents;

	public SearchRefreshOperation(final Collection collection, SearchEvents searchEvents, CollectionEvents collectionEvents)
	{
		super(collection);
		_collection = collection;
		_searchEvents = searchEvents;
		_collectionEvents = collectionEvents;
	}

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		// The helper update runs first, so it runs even when the results later turn out to be
		// empty.
		super.processDependencies(newDesc);
		CollectionDescriptor collectionDescriptor = (CollectionDescriptor)newDesc;
		int totalNumItems = collectionDescriptor.elements.totalNumberOfItems.intValue();
		// A total of 0 or less records empty results and throws. EntityRefreshOperation then stops
		// before persisting, so a search with 0 items leaves the stored collection unchanged.
		if (totalNumItems <= 0)
		{
			_searchEvents.trackEmptySearchViewResults();
			_collectionEvents.clearCachedCollectionMetrics();
			throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS, "Elements list contain zero results", null);
		}

		((CollectionDescriptor)newDesc).isSearch = true;
		((CollectionDescriptor)newDesc).searchKeyword = _collection.getSearchKeyword();
		((CollectionDescriptor)newDesc).selfHref = _collection.getSelfHref();
	}
}
