/*
 * Clears earlier data, then stores the channel under "dps.share.channel"; a null or empty channel
 * leaves nothing stored.
 */
package com.briviza.services.portfolio.analytics.metrics;

/**
 * Metrics object for tracking shares
 */
public class ShareMetrics extends AnalyticsMetrics {

	public void setMetrics(String channel) {
		this.clearMetrics();
		if (channel != null && !channel.isEmpty()) {
			this.setData("channel", channel);
		}
	}

	@Override
	public String getPrefix() {
		return "dps.share.";
	}
}
