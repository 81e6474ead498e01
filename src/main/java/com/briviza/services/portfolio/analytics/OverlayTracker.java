package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.analytics.metrics.ArticleMetrics;
import com.briviza.services.portfolio.analytics.metrics.CollectionMetrics;
import com.briviza.services.portfolio.analytics.metrics.OverlayMetrics;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.joins.CollectionElement;

import javax.inject.Inject;

/**
 * Defines the methods to track typical Overlay related events.
 * Overlay events include user interactions such as start, stop and URL clicks.
 */
public class OverlayTracker
{
    /**
     * This object is built with new, so the field is filled by the graph call in the constructor,
     * not by a provider.
     */
    @Inject
    AnalyticsTracker _tracker;

    protected Overlay _overlay;
    protected Article _article;
    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;

    public OverlayTracker(Overlay overlay, Article article, CollectionElement parentCollectionElement)
    {
        // Injection comes first so _tracker is set before any track call; the metrics below don't
        // need the graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _overlay = overlay;
        _article = article;
        // The metrics objects are built once per tracker and reused by every event below.
        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(parentCollectionElement);
    }

    /**
     * Tracks nothing; the overlay start is tracked through trackStart.
     */
    public void trackView()
    {
    }

    /**
     * Track any type of overlay start.
     *
     * @param autoPlay the overlay was auto-played
     */
    public void trackStart(boolean autoPlay)
    {
        if( autoPlay )
        {
            // Both branches send the same event name; only the shared engagement constant tells an
            // auto-play start from a user start.
            _tracker.trackAction("OverlayStart", _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(),
                OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(), _collectionMetrics.getMapForObject());
        }
        else
        {
            // User-initiated start
            _tracker.trackAction("OverlayStart", _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(),
                OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(), _collectionMetrics.getMapForObject());
        }
    }

    /**
     * Tracks when an Overlay gets stopped.
     */
    public void trackStop()
    {
        _tracker.trackAction("OverlayStop", _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }

    /**
     * Track a URL click on an overlay
     *
     * @param url            a String url that was clicked
     * @param urlDestination the UrlDestination object associated with the url
     */
    public void trackUrlClick(String url, AnalyticsTracker.UrlDestination urlDestination)
    {
        // URL clicks go through trackURLClick with their destination rather than through
        // trackAction.
        _tracker.trackURLClick(url, urlDestination, _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }
}
