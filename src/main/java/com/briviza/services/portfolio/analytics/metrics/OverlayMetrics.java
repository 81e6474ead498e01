/*
 * Builds "dps.rich." metrics for an overlay in one of two ways. The engagement constructor stores
 * only an engagement tag. The overlay constructor stores the overlay's id and type, plus the
 * source url for video overlays. getPageName reports the overlay id rather than a name.
 */
package com.briviza.services.portfolio.analytics.metrics;

import com.briviza.services.portfolio.articlemodel.ButtonOverlay;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.VideoOverlay;
import com.briviza.services.portfolio.articlemodel.WebviewOverlay;
import com.briviza.services.portfolio.articlemodel.parser.OverlayType;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics {
	//#####################################################################################
	//## Constant(s)
	//#####################################################################################

	public enum EngagementType {
		USER_INITIATED("userInitiated"),
		AUTO_PLAY("autoPlay");

		private final String _value;
		EngagementType(String value) {
			_value = value;
		}

		@Override
		public String toString() {
			return _value;
		}
	}

	/**
	 * Both constants are shared by every caller and each holds only "dps.rich.engagement".
	 * getMapForObject hands out their live map, so any later setData or setMetrics on them changes
	 * what every user sees.
	 */
	public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);
	public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);

	//#####################################################################################
	//## Constructors
	//#####################################################################################
	public OverlayMetrics(EngagementType engagementType) {
		super();
		this.setData("engagement", engagementType);
	}

	public OverlayMetrics(Overlay overlay) {
		super();
		this.setMetrics(overlay);
	}

	/** 
	 * Sets overlay metrics
	 *
	 * @param overlay the overlay; if it is null, the metrics are cleared and a debug message is logged.
	 */
	public void setMetrics(Overlay overlay) {
		// Clearing first keeps keys from an earlier overlay out of the result. Without it, a
		// video's "url" would linger after switching to a button overlay.
		this.clearMetrics();
		if (overlay != null) {
			// Set id.
			this.setData("id", overlay.id);
			// A video overlay gets type VIDEO plus its source as "url". A ButtonOverlay maps to
			// HYPERLINK and a WebviewOverlay to WEBVIEW.
			if (overlay instanceof VideoOverlay) {
				this.setData("type", OverlayType.VIDEO);
				VideoOverlay videoOverlay = (VideoOverlay) overlay;
				this.setData("url", videoOverlay.source);
			} else if (overlay instanceof ButtonOverlay) {
				this.setData("type", OverlayType.HYPERLINK);
			} else if (overlay instanceof WebviewOverlay) {
				this.setData("type", OverlayType.WEBVIEW);
			} else {
				// Any other overlay class keeps only its id, with no type.
				DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
			}
		} else {
			// A null overlay leaves the map empty, since it was cleared above.
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
		}
	}

	//#####################################################################################
	//## Overridden Methods
	//#####################################################################################
	@Override
	public String getPrefix() {
		return "dps.rich.";
	}

	/**
	 * The page name is the human readable name which refers to the id of the overlay.
	 * @return A human readable name of the page
	 */
	@Override
	public String getPageName() {

		String pageName = null;
		// This reads "dps.rich.id"; if the id is absent or not a String, the page name is null.
		Object value = this.getData("id");

		if(value instanceof String) {
			pageName = (String) value;
		}

		return pageName;
	}
}
