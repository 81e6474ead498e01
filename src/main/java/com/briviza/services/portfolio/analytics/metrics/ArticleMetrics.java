package com.briviza.services.portfolio.analytics.metrics;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ContentElement;

/**
 * The public access point for the metrics being sent for articles
 */
public class ArticleMetrics extends AnalyticsMetrics {

	/**
	 * Leaves the metrics empty until setMetrics is called.
	 */
	public ArticleMetrics() {
	}

	public ArticleMetrics(Article article) {
		this.setMetrics(article);
	}

	/**
	 * Sets article metrics using a contentElement object
	 *
	 * @param contentElement the contentElement; if it is not an Article, only a debug message is logged.
	 */
	public void setMetrics(ContentElement contentElement) {
		this.initializeWithContentElement(contentElement);
	}

	/**
	 * Initialize the article metrics from a ContentElement.
	 *
	 * @param contentElement the contentElement; if it is not an Article, only a debug message is logged.
	 */
	private void initializeWithContentElement(ContentElement contentElement) {
		// Null or non-Article input keeps whatever was stored before; only an Article clears and
		// refills the map.
		if (contentElement instanceof Article) {
			this.clearMetrics();
			Article article = (Article) contentElement;
			this.setData("name", article.getName());
			this.setData("title", article.getTitle());
			this.setData("author", article.getAuthor());
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
		}
	}

	@Override
	public String getPrefix() {
		// All article keys land under this prefix, for example dps.article.author.
		return "dps.article.";
	}
}
