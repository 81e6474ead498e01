package com.briviza.services.portfolio.model.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fields shared by all content. Each starts null, so callers must treat null as absent, including
 * Boolean flags such as isAd.
 */
public abstract class ContentDescriptor extends EntityDescriptor {
	// title
	public String title = null;
	// short title
	public String shortTitle = null;
	// long version of the abstract
	public String longAbstract = null;
	// short version of the abstract
	public String shortAbstract = null;
	// list of keywords
	public ArrayList<String> keywords = null;
	// list of product ids
	public List<String> productIds = null;
	// the department the content is linked to
	public String department = null;
	// optional category attached
	public String category = null;
	// optional standalone instance author attached
	public String author = null;		
	// optional standalone instance author url attached
	public String authorUrl = null;
	// if instance is an ad
	public Boolean isAd = null;
	// the ad type
	public String adType = null;
	// the ad category
	public String adCategory = null;
	// the ad advertiser
	public String advertiser = null;
	// importance of the instance
	public String importance = null;
	// URL for social share
	public String socialShareUrl = null;
	// the sort value associated with the content descriptor
	public String sortValue = null;
	// the availability date of the content descriptor
	public Date availabilityDate = null;
}
