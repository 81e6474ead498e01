package com.briviza.services.portfolio.analytics.metrics;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.joins.CollectionElement;

/**
 * The public access point for the metrics being sent for content
 */
public class ContentMetrics extends AnalyticsMetrics {


	/**
	 * Wrapper for CollectionElements
	 */
	public void setMetrics(CollectionElement collectionElement) {
		// A null collectionElement is passed on as null and only logged.
		this.initializeWithContentElement(collectionElement != null ? collectionElement.getContentElement() : null);
	}

	/**
	 * Sets content metrics using a contentElement object
	 * @param contentElement the contentElement; if it is not an Article, only a debug message is logged.
	 */
	public void setMetrics(ContentElement contentElement) {
		this.initializeWithContentElement(contentElement);
	}

	/**
	 * Initialize the content metrics from a ContentElement.
	 * @param contentElement the contentElement; if it is not an Article, only a debug message is logged.
	 */
	private void initializeWithContentElement(ContentElement contentElement) {
		// Non-Article input leaves earlier values in place; only an Article clears them.
		if (contentElement instanceof Article) {
			Article article = (Article) contentElement;
			this.clearMetrics();

			this.setData("department", article.getDepartment());
			this.setData("access", article.getAccessState());
			// Values that are not strings are stored as returned; only null and blank strings are
			// dropped.
			this.setData("hidden", article.hideFromBrowsePage());
			this.setData("shortTitle", article.getShortTitle());
			this.setData("importance", article.getImportance());
			this.setData("keywords", article.getKeywords());

		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
		}
	}

	@Override
	public String getPrefix() {
		return "dps.cont.";
	}
}
