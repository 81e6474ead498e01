package com.briviza.services.portfolio.model.vo;

import java.util.List;

/**
 * Grid layout settings. Margins and gutter are strings, while cell count, ratio and color are
 * numeric and null when not supplied.
 */
public class LayoutDescriptor extends EntityDescriptor {
	// context layout type
	public String layoutType = null;
	// number of cells horizontally
	public Integer cellsPerLine = null;
	// normal cell ratio
	public Float cellAspectRatio = null;
	// left margin
	public String lateralMargin = null;
	// top margin
	public String topMargin = null;
	// gutter between cells
	public String gutter = null;
	// background color if any
	public Integer backgroundColor = null;
	// does the use a background image
	public Boolean useBackgroundImage = null;
	// list of islands used to generate the layout
	public List<IslandDescriptor> islands = null;
	// list of card templates
	public List<CardTemplateDescriptor> cardTemplates = null;
}
