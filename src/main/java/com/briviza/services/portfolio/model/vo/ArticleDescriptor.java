package com.briviza.services.portfolio.model.vo;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.LayoutType;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.parser.ContentStackAsset;
import com.briviza.services.portfolio.model.Tile;
import com.briviza.services.portfolio.model.enums.Orientation;
import com.briviza.services.portfolio.utils.Version;

import java.util.List;

/**
 * Article content descriptor. Every field starts null except isParsed, which starts false, so a
 * null Boolean here means the value was never supplied, not false.
 */
public class ArticleDescriptor extends DynamicContentDescriptor {

	public Boolean hideFromBrowsePage = null;
	public String accessState = null;
	public Boolean includeInHome = null;
	// if the pages are forced to fit to screen
	public Boolean isFitToScreen = null;
	// number of pages
	public Integer pages = null;
	// list of tiles
	public List<Tile> tiles = null;
	public LayoutType layoutPolicy = null;
	// if scrolling is smooth
	public Boolean isSmoothscrolling = null;
	// folio format version
	public Version formatVersion = null;
	// list of assets
	public List<ContentStackAsset> assets = null;
	// list of overlays
	public List<Overlay> overlays = null;
	// dimensions of the content
	public Dimension dimensions = null;
	/**
	 * Starts false rather than null, unlike the other flags in this class.
	 */
	public Boolean isParsed = false;
	public String articleText = null;
	public Orientation orientation = null;
	public Boolean isLegacyFolioFormat = null;
	public Boolean isMigrated=null;
	public Boolean isServedFromPhoneGap=null;
}
