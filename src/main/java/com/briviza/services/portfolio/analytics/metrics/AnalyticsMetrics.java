package com.briviza.services.portfolio.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This abstract class models the shared metrics behaviors between the tracked entities. Each specific metric provides a public access point for convenience.
 */
abstract class AnalyticsMetrics {

	/**
	 * Keys are stored with the subclass prefix already applied. ConcurrentHashMap rejects null
	 * values, so setData removes the key instead of storing null.
	 */
	protected Map<String, Object> _metrics;

	//#####################################################################################
	//## Constructor
	//#####################################################################################

	public AnalyticsMetrics() {
		this._metrics = new ConcurrentHashMap<String, Object>();
	}

	//#####################################################################################
	//## Public Methods
	//#####################################################################################

	/**
	 * Returns the associated value type for the specified key from the metric.
	 * Returns null if the key does not exists.
	 *
	 * @param key the key string
	 *
	 * @return the {@code Object} value associated with the metric
	 */
	public Object getData(String key) {
		// Callers pass the bare key and the prefix is added here, so in AdMetrics getData("name")
		// reads dps.ad.name.
		return this._metrics.get(this.getPrefix() + key);
	}

	/**
	 * Set data into the metric. If the key already exists its value will be overwritten. A null value or a blank
	 * string removes the entry instead. The key is prepended with the prefix of the metric.
	 *
	 * @param key   key to be set
	 * @param value value to be set
	 */
	public void setData(String key, Object value) {
		// Blank means empty after trim, so "  " removes the key just as null does.
		if ((value == null) || ((value instanceof String) && ((String) value).trim().isEmpty())) {
			this._metrics.remove(this.getPrefix() + key);
		} else {
			this._metrics.put(this.getPrefix() + key, value);
		}
	}

	/**
	 * Remove all data from the metric.
	 */
	protected void clearMetrics() {
		this._metrics.clear();
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller show up in this metric.
	 */
	public Map<String, Object> getMapForObject() {
		return this._metrics;
	}

	/**
	 * The page name is the human readable name which refers to the name of the entity.
	 *
	 * @return A human readable name of the page
	 */
	public String getPageName() {

		String pageName = null;
		Object value = this.getData("name");

		// A name that is not a String yields null rather than its string form.
		if (value instanceof String) {
			pageName = (String) value;
		}

		return pageName;
	}

	/**
	 * getPrefix is an abstract method that must be implemented by all subclasses. The prefix is to be prepended to all keys when data is added to the metric.
	 *
	 * @return the prefix specific to each subclass
	 */
	public abstract String getPrefix();
}
