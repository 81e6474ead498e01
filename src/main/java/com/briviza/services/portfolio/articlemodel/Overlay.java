package com.briviza.services.portfolio.articlemodel;

import android.graphics.Rect;

import com.briviza.services.portfolio.model.Tile;

import java.util.ArrayList;
import java.util.List;

/**
 * A class (subclasses form a composite) representing the overlay definition from a layout file.
 * This is the lightweight model, only containing static configuration; tiles representing this overlay are attached to it.
 */
public abstract class Overlay
{
	/**
	 * The identifier of this overlay.
	 */
	public String id;

	/**
	 * Description of this overlay to be used by automation scripts.
	 */
	public String contentDescriptionForAutomation;

	/**
	 * The bounds with which this overlay was added.
	 */
	public Rect bounds;

	/**
	 * The tiles associated with this overlay.
	 */
	public final List<Tile> tiles = new ArrayList<Tile>();

	/**
	 * Only subclasses can construct an overlay. tiles is final and starts empty. bounds and
	 * contentDescriptionForAutomation stay null until assigned.
	 */
	protected Overlay(String id)
	{
		this.id = id;
	}
}
