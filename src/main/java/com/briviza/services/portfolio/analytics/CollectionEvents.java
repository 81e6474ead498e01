package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.analytics.metrics.CollectionMetrics;
import com.briviza.services.portfolio.analytics.metrics.NestedMetrics;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is responsible for collecting and forwarding Analytics events. These
 * events are related to the browsing of Collections. e.g Browsing/Downloading Articles etc.
 */
@Singleton
public class CollectionEvents
{
    /**
     * One-shot flag: the next trackView consumes it, and a trackOpen of a different collection
     * clears it.
     */
    private boolean _ignoreNextView = false;
    /**
     * Cached metrics for the current collection. getStateData exposes them to BannerEvents, so
     * every setMetrics here changes what later banner events report.
     */
    private CollectionMetrics _collectionMetrics = new CollectionMetrics();

    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    SearchEvents _searchEvents;

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    public CollectionEvents()
    {

    }

    /**
     * Tracks Collection Scrolling events
     *
     * @param collectionElement the CollectionElement scrolling took place on
     */
    public void trackScroll(CollectionElement collectionElement)
    {
        // Overwrites both the cached collection metrics and the shared referral state, so later
        // clicks report this element as their context.
        _collectionMetrics.setMetrics(collectionElement);
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
        _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());
    }

    /**
     * Track Collection cell click events
     *
     * @param clickedElement  the CollectionElement clicked
     * @param topLevelElement the top level CollectionElement
     */
    public void trackClick(CollectionElement clickedElement, CollectionElement topLevelElement)
    {
        // The clicked cell gets fresh NestedMetrics, while the cached collection metrics describe
        // the surrounding collection.
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(clickedElement);
        // The referral is keyed on the top level element, not on the clicked cell.
        _referralMetrics.setMetrics(topLevelElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("CollectionClick", nestedMetrics.getMapForObject(),
            _collectionMetrics.getMapForObject(),
            _referralMetrics.getMapForObject());
    }

    /**
     * Ignores the next CollectionView tracking event.
     */
    public void ignoreNextView()
    {
        // Repeated calls don't stack; only one view is skipped.
        _ignoreNextView = true;
    }

    /**
     * Track collection views
     *
     * @param collectionElement the CollectionElement this activity happened on
     * @param collectionContext the CollectionContext containing configuration details
     */
    public void trackView(CollectionElement collectionElement, CollectionContext collectionContext)
    {
        // Ignore search collections and ignore the next view if requested
        if( _ignoreNextView )
        {
            // The skipped view neither sends an event nor updates the cached metrics.
            _ignoreNextView = false;
        }
        else if( collectionElement == null
            || collectionElement.getCollection() == null
            || !collectionElement.getCollection().isSearch() )
        {
            // Reached for a null element, an element without a collection, or a non-search
            // collection; search collections never produce CollectionView.
            _collectionMetrics.setMetrics(collectionElement);
            // HOME must be set after setMetrics so it overrides the type that setMetrics wrote.
            if( isCollectionHome(collectionElement, collectionContext) )
            {
                _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
            }
            _tracker.trackState("CollectionView", _collectionMetrics.getPageName(),
                _collectionMetrics.getMapForObject(),
                _referralMetrics.getMapForObject());
        }
    }

    /**
     * Tracks when a Collection is opened
     *
     * @param collectionElement the CollectionElement opened
     * @param collectionContext the CollectionContext containing configuration details
     */
    public void trackOpen(CollectionElement collectionElement, CollectionContext collectionContext)
    {
        // Search collections only refresh the search metrics from the current term, and no
        // CollectionOpen is sent for them.
        if( collectionElement != null
            && collectionElement.getCollection() != null
            && collectionElement.getCollection().isSearch() )
        {
            _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());
        }
        else
        {
            // This branch needs a non-null element with non-null content, and that content is cast
            // to Collection below.
            ContentElement<?> content = collectionElement.getContentElement();
            // Prevent double tracking events
            if( !content.getName().equals(_collectionMetrics.getCollectionName()) )
            {
                // Opening a different collection drops a pending ignoreNextView, so its following
                // view is tracked.
                if( _ignoreNextView )
                {
                    _ignoreNextView = false;
                }
                // Leaving search clears the cached term, so the next search execution is not
                // reported as refining it.
                _searchEvents.clearSearchMetrics();
                _collectionMetrics.setMetrics(collectionElement);
                Collection collection = (Collection)content;
                // The view count rises once per distinct open, because the name check above skips
                // reopening the same collection.
                _collectionMetrics.setCollectionOpenCount(collection.incrementViewCount());
                if( isCollectionHome(collectionElement, collectionContext) )
                {
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
                }
                _tracker.trackState("CollectionOpen", _collectionMetrics.getPageName(),
                    _collectionMetrics.getMapForObject(),
                    _referralMetrics.getMapForObject());
            }
        }
    }

    /**
     * Determines if a CollectionElement was opened as a home collection, i.e. the drawer
     * collection has no leading chunk, or the element is the first viewable element of it.
     *
     * @param element       the CollectionElement being opened
     * @param collectionContext the CollectionContext containing configuration details
     * @return true if the element is the home collection
     */
    private boolean isCollectionHome(CollectionElement element, CollectionContext collectionContext)
    {
        // The drawer collection must be non-null; only its leading chunk is checked for null.
        Collection topLevelCollection = collectionContext.getDrawerCollection();
        if( topLevelCollection.getLeadingChunk() == null )
        {
            // If the leading chunk is null we must be opening home. We have nothing to compare to.
            return true;
        }
        else
        {
            ISignalingPagedChunk pagedChunk = topLevelCollection.getLeadingChunk();
            // Attempt to get the first element in the chunk
            if( pagedChunk.currentViewableSize() > 0 )
            {
                // Only the first viewable element counts as home, compared with
                // CollectionElement.equals.
                CollectionElement topElement = pagedChunk.getViewableElement(0);
                if( topElement != null )
                {
                    // Compare the top element to the element that was clicked
                    return topElement.equals(element);
                }
            }
        }
        // Reached when the chunk is empty or its first element is null.
        return false;
    }

    /**
     * Tracks when a Collection impression takes place
     *
     * @param collectionElement the CollectionElement impressed
     */
    public void trackImpression(CollectionElement collectionElement)
    {
        // Impressions build their own metrics so the cached collection state is not overwritten by
        // elements that are merely shown.
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);
        CollectionMetrics colMetrics = new CollectionMetrics();
        colMetrics.setMetrics(collectionElement);
        _tracker.trackAction("CollectionImpression", nestedMetrics.getMapForObject(), colMetrics.getMapForObject(),
            _referralMetrics.getMapForObject());
    }

    /**
     * Tracks when a Collection download begins
     *
     * @param collection the Collection being downloaded
     */
    public void trackDownloadStart(Collection collection)
    {
        CollectionMetrics metrics = new CollectionMetrics();
        // Download events use fresh STATIC metrics and leave the cached collection state
        // unchanged.
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadStart", metrics.getMapForObject());
    }

    /**
     * Track when a Collection download completes
     *
     * @param collection the Collection download completed
     */
    public void trackDownloadCompleteByPinning(Collection collection)
    {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadComplete", metrics.getMapForObject());
    }

    /**
     * Each wrapper fixes the "error" label sent with CollectionDownloadTerminated.
     */
    public void trackDownloadTerminatedByUserCancellation(Collection collection)
    {
        trackDownloadTerminated(collection, "User Canceled");
    }

    public void trackDownloadTerminatedByError(Collection collection)
    {
        trackDownloadTerminated(collection, "Download Error");
    }

    public void trackDownloadTerminatedByNoStorage(Collection collection)
    {
        trackDownloadTerminated(collection, "No Storage Available");
    }

    /**
     * Track when a Collection download is terminated
     *
     * @param collection the Collection download terminated
     * @param error      the reason the download was terminated
     */
    private void trackDownloadTerminated(Collection collection, String error)
    {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        // "error" carries the reason label, e.g. "No Storage Available"; all three reasons share
        // the same gesture.
        metrics.setData("error", error);
        metrics.setData("gesture", "Save Collection");
        _tracker.trackAction("CollectionDownloadTerminated", metrics.getMapForObject());
    }

    /**
     * Retrieves Data associated with the cached collection
     *
     * @return a Map<String, Object> containing the data
     */
    public Map<String, Object> getStateData()
    {
        // The returned map reflects the last collection opened, viewed, scrolled or updated here.
        return _collectionMetrics.getMapForObject();
    }

    /**
     * Update the cached CollectionsMetric
     *
     * @param collection a Collection whose fields are used to update the cached CollectionsMetrics
     */
    public void updateMetrics(Collection collection)
    {
        // Replaces the cached metrics without sending any event.
        _collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    }

    /**
     * Update Cached SearchMetrics
     *
     * @param query the search query associated with the active Search Collection
     */
    public void updateSearchMetrics(String query)
    {
        _collectionMetrics.setSearchCollectionMetrics(query);
    }

    /**
     * Used to clear the current CollectionMetric object
     */
    public void clearCachedCollectionMetrics()
    {
        _collectionMetrics.clearMetrics();
    }
}
