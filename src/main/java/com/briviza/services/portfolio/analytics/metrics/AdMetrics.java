package com.briviza.services.portfolio.analytics.metrics;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ContentElement;

/**
 * The public access point for the metrics being sent for ads
 */
public class AdMetrics extends AnalyticsMetrics {

	/**
	 * Sets ad metrics using a contentElement object
	 *
	 * @param contentElement the contentElement; if it is not an Article, only a debug message is logged.
	 */
	public void setMetrics(ContentElement contentElement) {
		this.initializeWithContentElement(contentElement);
	}

	/**
	 * Initialize the ad metrics from a ContentElement.
	 *
	 * @param contentElement
	 *            the contentElement; if it is not an Article, only a debug message is logged.
	 */
	private void initializeWithContentElement(ContentElement contentElement) {
		// Anything other than an Article, including null, leaves the previous values in place.
		if (contentElement instanceof Article) {
			Article ad = (Article) contentElement;
			// Cleared only once the input is known to be an Article. setData drops null or blank
			// fields instead of storing them.
			this.clearMetrics();
			this.setData("name", ad.getName());
			this.setData("title", ad.getTitle());
			this.setData("type", ad.getType());
			this.setData("advertiser", ad.getAdvertiser());
			this.setData("category", ad.getCategory());
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
		}
	}
	
	@Override
	public String getPrefix() {
		// Every ad key is stored under this prefix, so name becomes dps.ad.name.
		return "dps.ad.";
	}
}
