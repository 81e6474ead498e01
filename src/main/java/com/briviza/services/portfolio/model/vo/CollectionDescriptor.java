package com.briviza.services.portfolio.model.vo;

import com.briviza.services.portfolio.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

/**
 * Collection descriptor. Most fields start null, meaning not supplied, while isSearch starts
 * false.
 */
public class CollectionDescriptor extends ContentDescriptor {
	// if this collection is a search one
	public Boolean isSearch = false;
	// the search keyword used to generate this search collection
	public String searchKeyword = null;
	// id of the channel to open on presentation
	public String openTo = null;
	// if download is allowed
	public Boolean allowDownload = null;
	// if instance is an issue
	public Boolean isIssue = null;
	// maximum size of the collection
	public Integer maxSize = null;
	// if navigation is horizontal
	public Boolean horizontalNavigation = null;
	// the reading position on this collection
	public String readingPosition = null;
	// list of elements in this collection
	public ElementsDescriptor elements = null;
	// layout definition
	public LayoutDescriptor layout = null;
	// list of card templates
	public List<CardTemplateDescriptor> cardTemplates = null;
	// map of restricted collections
	public HashMap<String, String> restrictedCollectionMap = null;
	// content visibility response; when set, the collection is filterable
	public ContentVisibilityResponse contentVisibilityResponse=null;
	
	/**
	 * True whenever a visibility response is attached. The response's own content is not examined.
	 */
	public boolean isFilterable(){
		return contentVisibilityResponse!=null;
	}
}
