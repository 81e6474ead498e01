/*
 * Maps model entities to the versioned JSON media type strings held in its static fields.
 * getMimeType checks the entity's runtime type against a fixed chain of model classes and returns
 * the matching constant, choosing between the search and view types for collections. Any other
 * type, or null, is logged as a model error and yields null. The instance is a singleton in the
 * injection graph but holds no state of its own.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VersionedEntityMimeTypes {
	static public String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
	static public String VIEW = "application/vnd.adobe.view+json; version=2";
	static public String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
	static public String LAYOUT = "application/vnd.adobe.layout+json; version=1";
	static public String ARTICLE = "application/vnd.adobe.article+json; version=2";
	static public String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
	static public String BANNER = "application/vnd.adobe.banner+json; version=1";
	static public String DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";
	static public String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
	static public String SEARCH = "application/vnd.adobe.search+json; version=2";
	static public String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";

	@Inject
	public VersionedEntityMimeTypes() {
	}
	
	/**
	 * Branches are tested top to bottom and the first match wins, so an entity that is an instance
	 * of more than one listed class gets the earlier type. A null entity fails every instanceof
	 * test and reaches the error branch. Example: a Collection whose isSearch returns true gives
	 * SEARCH, and any other Collection gives VIEW.
	 */
	public String getMimeType(Entity entity) {
		String mimeType = null;

		if(entity instanceof Publication) {
			mimeType = PUBLICATION;
		}
		else if(entity instanceof Collection) {
			if(((Collection)entity).isSearch()) {
				mimeType = SEARCH;
			}
			else {
				mimeType = VIEW;
			}
		}
		else if(entity instanceof Layout) {
			mimeType = LAYOUT;
		}
		else if(entity instanceof Article) {
			mimeType = ARTICLE;
		}
		else if(entity instanceof Banner) {
			mimeType = BANNER;
		}
		else if(entity instanceof DynamicBanner) {
			mimeType = DYNAMIC_BANNER;
		}
		else if(entity instanceof CardTemplate) {
			mimeType = CARD_TEMPLATE;
		}
		else {
			// error
			DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found: %s", entity == null ? null : entity.getClass().getSimpleName());
		}
		
		return mimeType;
	}
}
