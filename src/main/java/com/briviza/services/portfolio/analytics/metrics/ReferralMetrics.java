package com.briviza.services.portfolio.analytics.metrics;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.joins.CollectionElement;

import javax.inject.Singleton;

/**
 * The public access point for the metrics generated when navigating
 */
@Singleton
public class ReferralMetrics extends AnalyticsMetrics {

	public enum GestureType {
		CLICK("click"),
		SWIPE("swipe"),
		UP("up"),
		BACK("back"),
		NAVTO("navto"),
		SCROLL("scroll"),
		SEARCH("search");

		private final String _value;

		GestureType(String value) {
			_value = value;
		}

		@Override
		public String toString() {
			return _value;
		}
	}

	public enum EntityType {
		COLLECTION("collection"),
		ARTICLE("article");

		private final String _value;

		EntityType(String value) {
			_value = value;
		}

		@Override
		public String toString() {
			return _value;
		}
	}

	/**
	 * Survives setMetrics calls, because clearMetrics here resets only the four referral keys.
	 */
	private String _cachedSearchTerm = null;

	/**
	 * Set contextual information about the referred page
	 * @param collectionElement the collectionElement being navigated to/from
	 * @param gestureType a value representing the type of gesture action used to navigate
	 */
	public void setMetrics(CollectionElement collectionElement, GestureType gestureType) {
		this.clearMetrics();

		if (collectionElement != null && collectionElement.getContentElement() != null) {
			ContentElement contentElement = collectionElement.getContentElement();

			if (contentElement instanceof Collection) {
				Collection collection = (Collection) contentElement;
				// The search flag is read from the content element itself.
				if (collection != null && collection.isSearch()) {
					// a search collection is named after the cached search term
					String searchTerm = "Search Collection for " + _cachedSearchTerm;
					this.setData("name", searchTerm);
					this.setData("title", searchTerm);
					this.setData("gesture", gestureType);
					return;
				}
				this.setData("type", EntityType.COLLECTION);
			} else if(contentElement instanceof Article) {
				this.setData("type", EntityType.ARTICLE);
			}
			// Content that is neither a Collection nor an Article gets a name and title but no
			// type.
			this.setData("name", contentElement.getName());
			this.setData("title", contentElement.getTitle());
			this.setData("gesture", gestureType);
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
		}
	}

	@Override
	protected void clearMetrics() {
		// Removes the four keys one at a time through setData instead of clearing the map, so any
		// other entries remain.
		this.setData("type", null);
		this.setData("name", null);
		this.setData("title", null);
		this.setData("gesture", null);
	}

	public void setSerchTerm(String searchTerm) {
		this._cachedSearchTerm = searchTerm;
	}

	@Override
	public String getPrefix() {
		return "dps.ref.";
	}
}
