package com.briviza.services.portfolio.analytics.metrics;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.Entitlement;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.joins.CollectionElement;

/**
 * The public access point for the metrics being sent for collections
 */
public class CollectionMetrics extends AnalyticsMetrics {

	/**
	 * toString returns the lowercase label, for example "static" for STATIC.
	 */
	public enum CollectionType {
		STATIC("static"),
		DYNAMIC("dynamic"),
		MENU("menu"),
		HOME("home"),
		SEARCH("search");

		private final String _value;

		CollectionType(String collectionType) {
			_value = collectionType;
		}

		@Override
		public String toString() {
			return this._value;
		}
	}

	//#####################################################################################
	//## Constructors
	//#####################################################################################

	public CollectionMetrics() {
	}

	public CollectionMetrics(CollectionElement collectionElement) {
		this.setMetrics(collectionElement);
	}

	//#####################################################################################
	//## Public methods
	//#####################################################################################

	/**
	 * Sets collection metrics using a collectionElement object
	 *
	 * @param collectionElement the collectionElement; if it is null or holds no collection, the metrics are cleared.
	 */
	public void setMetrics(CollectionElement collectionElement) {
		ContentElement contentElement = (collectionElement != null) ? collectionElement.getContentElement() : null;

		if (contentElement instanceof Collection) {
			// An element with no parent collection counts as the home collection; any other counts
			// as static.
			CollectionType type = collectionElement.getCollection() == null ? CollectionType.HOME : CollectionType.STATIC;
			this.setMetrics((Collection) contentElement, type);
		} else {
			// A non-collection input clears the previous values, so the map is left empty.
			this.clearMetrics();
			DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
			// _metrics will be empty but create it anyway.
		}
	}

	/**
	 * Sets collection metrics using a collection object
	 *
	 * @param collection the collection may be null and if so it will raise an exception.
	 */
	public void setMetrics(Collection collection, CollectionType collectionType) {
		// Cleared first, so a null collection leaves the map empty before getName throws.
		this.clearMetrics();
		this.setData("name", collection.getName());
		this.setData("title", collection.getTitle());
		this.setData("type", collectionType);

		Entitlement anEntitlement = collection.getEntitlement();
		if (anEntitlement != null) {
			if (anEntitlement.getSubscriberId() != null) {
				// Subscriber keys are written straight to the map without the dps.col. prefix, so
				// getData cannot read them, and setData's null and blank filter does not apply.
				this._metrics.put("dps.subscriber.id",
						anEntitlement.getSubscriberId());
			}

			if (anEntitlement.getSubscriberType() != null) {
				this._metrics.put("dps.subscriber.type",
						anEntitlement.getSubscriberType());
			}
		}

		if (collection.getLayout() != null) {
			this.setData("layoutName", collection.getLayout().getName());
		} else {
			this.setData("layoutName", null);
		}
	}

	public void setSearchCollectionMetrics(String searchTerm) {
		this.clearMetrics();
		// A null term gives "Search Collection for null".
		String searchCollectionName = ("Search Collection for " + searchTerm);
		this.setData("name", searchCollectionName);
		this.setData("title", searchCollectionName);
		this.setData("type", CollectionType.SEARCH);
	}

	/**
	 * Remove all data from the metric.
	 */
	@Override
	public void clearMetrics() {
		// Overridden only to make clearing public.
		super.clearMetrics();
	}

	@Override
	public String getPrefix() {
		return "dps.col.";
	}

	public String getCollectionName() {
		String name;

		try {
			// Reads the prefixed key directly; a missing name makes toString throw, and that
			// becomes null.
			name = this._metrics.get("dps.col.name").toString();
		} catch (NullPointerException e) {
			name = null;
		}

		return name;
	}

	public void setCollectionOpenCount(int count) {
		// A negative count removes the key; zero is stored.
		if (count < 0) {
			this._metrics.remove("dps.col.count");
		} else {
			this._metrics.put("dps.col.count", count);
		}
	}
}
