package com.briviza.services.portfolio.analytics.metrics;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.joins.CollectionElement;

/**
 * The public access point for the metrics being sent for nested collections
 */
public class NestedMetrics extends AnalyticsMetrics {

	/**
	 * Sets nested collection metrics using a collectionElement object
	 * @param collectionElement the collectionElement; if it is null or holds no collection, the metrics stay empty.
	 */
	public void setMetrics(CollectionElement collectionElement) {
		// Cleared first, so null or non-collection input leaves the map empty instead of holding
		// the previous collection.
		this.clearMetrics();
		ContentElement contentElement = (collectionElement != null) ? collectionElement.getContentElement() : null;

		if (contentElement instanceof Collection) {
			Collection collection = (Collection) contentElement;
			this.setData("name", collection.getName());
			this.setData("title", collection.getTitle());
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
		}
	}

	@Override
	public String getPrefix() {
		// Keys become dps.nest.name and dps.nest.title.
		return "dps.nest.";
	}
}
