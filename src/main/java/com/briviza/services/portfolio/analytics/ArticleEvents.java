/*
 * Builds analytics payloads for article interactions (scroll, click, view, impression, preview and
 * social share) and hands them to AnalyticsTracker, as a state for views and as an action for the
 * rest. Each method fills fresh metric objects for the element and merges their maps with state
 * held by the injected collaborators: referral metrics, the collection state data and the current
 * search term. Scroll and click first overwrite the shared referral metrics, so payloads built
 * afterwards carry that gesture. When the content is not an Article, the event is logged or
 * dropped and nothing is sent.
 */
package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.analytics.metrics.AdMetrics;
import com.briviza.services.portfolio.analytics.metrics.AppMetrics;
import com.briviza.services.portfolio.analytics.metrics.ArticleMetrics;
import com.briviza.services.portfolio.analytics.metrics.ContentMetrics;
import com.briviza.services.portfolio.analytics.metrics.MeteredMetrics;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.analytics.metrics.SearchMetrics;
import com.briviza.services.portfolio.analytics.metrics.ShareMetrics;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracking of events involving article such as click, view, search...
 * 
 * 
 */
@Singleton
public class ArticleEvents {

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    CollectionEvents _collectionEvents;

    /**
     * Shared referral state that scroll and click overwrite. Preview, share and some article
     * events read its map later, so the map reflects the last gesture recorded.
     */
    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    SearchEvents _searchEvents;

    @Inject
    SettingsService _settingsService;

    @Inject
    public ArticleEvents()
    {}

    /**
     * Track article scroll event
     * 
     * @param collectionElement the article
     */
    public void trackScroll(CollectionElement collectionElement)
    {
        // Update referral metrics
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);

        // The referral is set from the scrolled element itself before tracking, so the referral
        // map merged for ad or search results already describes this scroll.
        trackArticleEvent("ArticleScroll", collectionElement, false);
    }

    /**
     * Track article click event
     * 
     * @param collectionElement the article
     * @param parentCollectionElement the parent collection
     */
    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement)
    {
        // Update referral metrics
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

        // Unlike scroll, the referral comes from the parent collection element, while the event's
        // own metrics come from the clicked article.
        trackArticleEvent("ArticleClick", collectionElement, false);
    }

    /**
     * Track article view event
     * 
     * @param collectionElement the article
     */
    public void trackView(CollectionElement collectionElement)
    {
        // Only views go out as a state, using the article or ad page name as the page name.
        trackArticleEvent("ArticleView", collectionElement, true);
    }

    /**
     * track the article preview
     * 
     * @param contentElement
     * @param timeInPreview
     */
    public void trackPreview(ContentElement contentElement, double timeInPreview)
    {
        // A null element also fails instanceof, so null and non-Article content both end in the
        // log line below and nothing is tracked.
        if (contentElement instanceof Article)
        {
            ContentMetrics contentMetrics = new ContentMetrics();
            contentMetrics.setMetrics(contentElement);

            MeteredMetrics meteredMetrics = new MeteredMetrics();
            // The preview dwell time travels in the metered map. That map is passed last, so its
            // keys win over any earlier map with the same key.
            meteredMetrics.setDwellTime(timeInPreview);
            // Ads lead with the ad metrics map and articles with the article metrics map. The
            // other four maps are the same in both branches.
            if (contentElement.isAd())
            {
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics((contentElement));

                _tracker.trackAction("ArticlePreview",
                        adMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        meteredMetrics.getMapForObject());

            }
            else
            {

                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(contentElement);

                _tracker.trackAction("ArticlePreview",
                        articleMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        meteredMetrics.getMapForObject());

            }
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }

    /**
     * Track social share event
     * 
     * @param collectionElement the article
     * @param shareChannel the share channel (Facebook, mail...)
     */
    public void trackSocialShare(CollectionElement collectionElement, String shareChannel)
    {

        ContentElement contentElement = null;
        if (collectionElement != null)
        {
            contentElement = collectionElement.getContentElement();
        }

        // A null collection element leaves contentElement null, which fails this check. Shares of
        // missing or non-Article content are therefore dropped without a log line.
        if (contentElement instanceof Article)
        {
            ShareMetrics shareMetrics = new ShareMetrics();
            shareMetrics.setMetrics(shareChannel);
            ArticleMetrics articleMetrics = new ArticleMetrics();
            articleMetrics.setMetrics(contentElement);
            // App metrics are built from the project id in settings; in this class, only share
            // events include them.
            AppMetrics appMetrics = new AppMetrics(_settingsService.getProjectId());
            _tracker.trackAction("SocialShare",
                    shareMetrics.getMapForObject(),
                    articleMetrics.getMapForObject(),
                    _referralMetrics.getMapForObject(),
                    appMetrics.getMapForObject());
        }
    }

    /**
     * Track article impression event
     * 
     * @param collectionElement the article
     */
    public void trackImpression(CollectionElement collectionElement)
    {
        trackArticleEvent("ArticleImpression", collectionElement, false);
    }

    /**
     * General method to track an AxA article event
     * 
     * @param eventName
     * @param collectionElement
     * @param isState
     */
    private void trackArticleEvent(String eventName, CollectionElement collectionElement, boolean isState)
    {

        // Content metrics is common to all
        ContentMetrics contentMetrics = new ContentMetrics();
        contentMetrics.setMetrics(collectionElement);

        SearchMetrics searchMetrics = new SearchMetrics();
        // The search term is read from the shared search events on every call. It is merged into
        // the payload only on the search-collection branches.
        searchMetrics.setData("term", _searchEvents.getSearchTerm());
        if (collectionElement != null)
        {
            // Positions start at one, so the element at index 0 is reported as position 1 and
            // index 4 as 5.
            searchMetrics.setSearchPosition(collectionElement.getIndex() + 1);
        }

        ContentElement<?> contentElement = null;
        if (collectionElement != null)
        {
            contentElement = collectionElement.getContentElement();
        }

        if (contentElement instanceof Article)
        {
            Map<String, Object> metricsMap;
            String trackingName;

            // Ads and articles differ in which metrics object supplies the first map and the page
            // name. The search branches match, but the non-search payloads differ, as noted below.
            if (contentElement.isAd())
            {

                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(contentElement);

                trackingName = adMetrics.getPageName();

                // For results in a search collection, the cached search element is reset and the
                // term is passed to collection events before getStateData is read for the merge.
                if (collectionElement.getCollection().isSearch())
                {

                    // If the element is in a search collection, then we flush
                    // the searh event (ie we consider user has "clicked" the article
                    // search result)
                    _searchEvents.resetCachedContentElement();

                    // Add search keyword to collectionEvents
                    _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());

                    // combineMetrics applies putAll in argument order, so when two maps share a
                    // key the later one wins. Here search metrics override referral, referral
                    // overrides state data, and so on back to the ad map.
                    metricsMap = AnalyticsTracker.combineMetrics(adMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(),
                            searchMetrics.getMapForObject());

                }
                else
                {

                    // Outside a search collection, the ad payload keeps the referral map but has
                    // no search metrics.
                    metricsMap = AnalyticsTracker.combineMetrics(adMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject());

                }

            }
            else
            {

                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(contentElement);

                trackingName = articleMetrics.getPageName();

                if (collectionElement.getCollection().isSearch())
                {

                    // If the element is in a search collection, then we flush
                    // the searh event (ie we consider user has "clicked" the article
                    // search result)
                    _searchEvents.resetCachedContentElement();

                    // Add search keyword to collectionEvents
                    _collectionEvents.updateSearchMetrics(searchMetrics.getSearchTerm());

                    metricsMap = AnalyticsTracker.combineMetrics(articleMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(),
                            searchMetrics.getMapForObject());

                }
                else
                {

                    // The non-search article payload carries only article, content and state data,
                    // with no referral or search map.
                    metricsMap = AnalyticsTracker.combineMetrics(articleMetrics.getMapForObject(),
                            contentMetrics.getMapForObject(),
                            _collectionEvents.getStateData());
                }

            }

            // trackState also copies the event name into dps.state and dps.event and uses
            // trackingName as the page name. The action path does not use trackingName.
            if (isState)
            {
                _tracker.trackState(eventName, trackingName, metricsMap);
            }
            else
            {
                _tracker.trackAction(eventName, metricsMap);
            }
        }
        else
        {
            // Reached for a null collection element or non-Article content, so nothing is sent.
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }

}
