package com.briviza.services.portfolio.analytics.metrics;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.joins.CollectionElement;

/**
 * The public access point for the metrics being sent for banners
 */
public class BannerMetrics extends AnalyticsMetrics {

	/**
	 * Sets banner metrics using a collectionElement object
	 *
	 * @param collectionElement the collectionElement; if it is null or holds no banner, only a debug message is logged.
	 */
	public void setMetrics(CollectionElement collectionElement) {
		// A null element and an element with no content both fall through to the log branch.
		ContentElement contentElement = (collectionElement != null) ? collectionElement.getContentElement() : null;

		// Input that is neither a Banner nor a DynamicBanner leaves the current values untouched,
		// unlike the typed overloads, which clear first.
		if (contentElement instanceof Banner) {
			this.setMetrics((Banner) contentElement);
		} else if (contentElement instanceof DynamicBanner) {
			this.setMetrics((DynamicBanner) contentElement);
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
		}
	}

	/**
	 * Sets banner metrics directly from a Banner model object.
	 *
	 * @param banner the banner; if it is null, the metrics are cleared and a debug message is logged.
	 */
	public void setMetrics(Banner banner) {
		// Cleared before the null check, so a null banner leaves the metrics empty.
		this.clearMetrics();
		if (banner != null) {
			// The cast selects the private ContentElement overload; without it, this call would
			// resolve to setMetrics(Banner) again.
			this.setMetrics((ContentElement) banner);
			this.setData("tapAction", banner.getTapAction());
			this.setData("webLinkUrl", banner.getWebLinkUrl());
			// Static banners always report these flags as the string "false".
			this.setData("isVideo", "false");
			this.setData("isHTML", "false");
			this.setData("autoplay", "false");
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
		}
	}

	/**
	 * Sets banner metrics directly from a DynamicBanner model object.
	 *
	 * @param banner the banner; if it is null, the metrics are cleared and a debug message is logged.
	 */
	public void setMetrics(DynamicBanner banner) {
		this.clearMetrics();
		if (banner != null) {
			// Same cast as for Banner, to reach the shared name and title step. Dynamic banners
			// set no autoplay or tap values.
			setMetrics((ContentElement) banner);
			this.setData("isHTML", "true");
			this.setData("isVideo", "false");
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
		}
	}

	/**
	 * General method for pulling info off of a content element
	 *
	 * @param contentElement the contentElement. Must be a Banner or Dynamic banner model
	 */
	private void setMetrics(ContentElement contentElement) {
		// No null check here, so callers must pass a non-null element.
		this.setData("name", contentElement.getName());
		this.setData("title", contentElement.getTitle());
	}

	@Override
	public String getPrefix() {
		return "dps.ban.";
	}
}
