package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.analytics.metrics.BannerMetrics;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for tracking events related to the Banner Control
 */
@Singleton
public class BannerEvents
{
    private BannerMetrics _bannerMetrics = new BannerMetrics();

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    public BannerEvents()
    {

    }

    /**
     * Tracks a banner click event
     *
     * @param bannerElement   a banner CollectionElement
     * @param referralElement the parent CollectionElement of the banner
     */
    public void trackClick(CollectionElement bannerElement, CollectionElement referralElement)
    {
        // A fresh BannerMetrics per click keeps this banner's data out of later events.
        BannerMetrics bannerMetrics = new BannerMetrics();
        bannerMetrics.setMetrics(bannerElement);
        // Referral metrics are shared, so they are set before trackAction; the click's referral
        // map carries this parent element with gesture CLICK.
        _referralMetrics.setMetrics(referralElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("BannerClick",
            bannerMetrics.getMapForObject(),
            _collectionEvents.getStateData(),
            _referralMetrics.getMapForObject());
    }

    /**
     * Tracks a banner impression event
     *
     * @param bannerElement a banner CollectionElement
     */
    public void trackImpression(CollectionElement bannerElement)
    {
        BannerMetrics _bannerMetrics = new BannerMetrics();
        _bannerMetrics.setMetrics(bannerElement);
        // Impressions don't touch referral or collection state, so they report whatever the last
        // click, view or scroll left there.
        _tracker.trackAction("BannerImpression",
            _bannerMetrics.getMapForObject(),
            _collectionEvents.getStateData(),
            _referralMetrics.getMapForObject());
    }
}
