/*
 * Holds a search term, result count and list position under the "dps.search." prefix. A negative
 * count or position removes its key, and the page name is built from the term.
 */
package com.briviza.services.portfolio.analytics.metrics;

public class SearchMetrics extends AnalyticsMetrics {

	public SearchMetrics() {
		super();
	}

	public void setSearchTerm(String searchTerm) {
		this.setData("term", searchTerm);
	}

	public String getSearchTerm() {
		Object searchTerm = this.getData("term");
		return searchTerm != null ? searchTerm.toString() : null;
	}

	public void setSearchResultCount(int searchResultCount) {
		// A count of -1 removes "dps.search.resultCount" through setData's null path, while 0 is
		// stored as a real count.
		if (searchResultCount < 0) {
			this.setData("resultCount", null);
		} else {
			this.setData("resultCount", searchResultCount);
		}
	}

	public void setSearchPosition(int searchPosition) {
		if (searchPosition < 0) {
			this.setData("position", null);
		} else {
			this.setData("position", searchPosition);
		}
	}

	public void resetSearchPosition() {
		this.setData("position", null);
	}

	public void resetSearchResultCount() {
		this.setData("resultCount", null);
	}

	/**
	 * Remove all data from the metric.
	 */
	@Override
	public void clearMetrics() {
		super.clearMetrics();
	}

	@Override
	public String getPrefix() {
		return "dps.search.";
	}

	@Override
	public String getPageName() {
		// When no term is set, getSearchTerm returns null and the concatenation yields "Search
		// Collection for null".
		return "Search Collection for " + getSearchTerm();
	}
}
