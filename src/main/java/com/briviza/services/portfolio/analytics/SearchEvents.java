package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.analytics.metrics.CollectionMetrics;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.analytics.metrics.SearchMetrics;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.google.common.base.Strings;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for tracking search related Analytics.
 */
@Singleton
public class SearchEvents
{
    /**
     * The previous search term, reported as "refining" by the next search; null or empty means
     * there was no earlier search.
     */
    private String _cachedSearchTerm = null;
    /**
     * Compared by reference, so viewing results for the same element twice sends only one event.
     */
    private CollectionElement _cachedContentElement = null;
    private SearchMetrics _searchMetrics = new SearchMetrics();

    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    public SearchEvents()
    {

    }

    /**
     * Tracks search event executions
     *
     * @param collectionElement the active CollectionElement
     */
    public void trackSearchExecution(CollectionElement collectionElement)
    {
        // Each execution starts a new result set, so position and count reset first.
        _searchMetrics.resetSearchPosition();
        _searchMetrics.resetSearchResultCount();
        CollectionMetrics collectionMetrics = new CollectionMetrics(collectionElement);
        if( !Strings.isNullOrEmpty(_cachedSearchTerm) )
        {
            collectionMetrics.setSearchCollectionMetrics(_cachedSearchTerm);
            _searchMetrics.setData("refining", _cachedSearchTerm);
        }
        // The cache is updated only after "refining" is set: searching "a" then "b" sends refining
        // "a" with the second search.
        _cachedSearchTerm = _searchMetrics.getSearchTerm();

        // Referral metrics get the same term, so later referral maps carry it.
        _referralMetrics.setSerchTerm(_searchMetrics.getSearchTerm());
        _tracker.trackAction("SearchExecution", _searchMetrics.getMapForObject(), collectionMetrics.getMapForObject());
    }

    /**
     * Tracks when search results are viewed.
     *
     * @param collectionElement the active CollectionElement
     * @param count             the number of search results
     */
    public void trackSearchViewResults(CollectionElement collectionElement, int count)
    {
        // Requires an element with a non-null collection; non-search collections are ignored.
        if( collectionElement.getCollection().isSearch()
            && _cachedContentElement != collectionElement )
        {
            // Objects.equals also covers a null cached term.
            if( !Objects.equals(_cachedSearchTerm, _searchMetrics.getSearchTerm()) )
            {
                _searchMetrics.setData("refining", _cachedSearchTerm);
                _cachedSearchTerm = _searchMetrics.getSearchTerm();
            }
            _cachedContentElement = collectionElement;
            _searchMetrics.setSearchResultCount(count);
            _searchMetrics.resetSearchPosition();
            _tracker.trackState("SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject());
        }
    }

    /**
     * Tracks when there are no search results to display
     */
    public void trackEmptySearchViewResults()
    {
        _searchMetrics.resetSearchPosition();
        // The count is fixed at 0, and the cached element and term are left as they are.
        _searchMetrics.setSearchResultCount(0);
        _tracker.trackState("SearchResultsView", _searchMetrics.getPageName(), _searchMetrics.getMapForObject());
    }

    /**
     * Sets the search term to its corresponding SearchMetrics field
     *
     * @param query a String entered as a search query
     */
    public void setSearchTerm(String query)
    {
        // Null or empty queries are ignored, keeping the previous term.
        if( !Strings.isNullOrEmpty(query) )
        {
            _searchMetrics.setSearchTerm(query);
        }
    }

    /**
     * Get the search term stored by the controller
     *
     * @return a String with the search term
     */
    public String getSearchTerm()
    {
        return _searchMetrics.getSearchTerm();
    }

    /**
     * Set the active CollectionElement to null
     */
    public void resetCachedContentElement()
    {
        // Allows the next results view for the same element to be tracked again.
        _cachedContentElement = null;
    }

    /**
     * Clears cached search metrics. Should be called anytime that a non-search
     * collection element is the current collection.
     */
    public void clearSearchMetrics()
    {
        _searchMetrics.clearMetrics();
        _cachedSearchTerm = null;
    }
}
