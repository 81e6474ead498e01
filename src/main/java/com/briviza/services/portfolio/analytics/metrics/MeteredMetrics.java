package com.briviza.services.portfolio.analytics.metrics;

/**
 * This class wraps up the metrics needed to report on meters
 */
public class MeteredMetrics extends AnalyticsMetrics {

	public MeteredMetrics() {
		super();
		// Each new instance counts one consumed item from the start.
		this.setData("consumed", 1);
	}

	public void setDwellTime(double dwellTime) {
		this.setData("dwellTime", dwellTime);
	}

	@Override
	public String getPrefix() {
		return "dps.metered.";
	}
}
