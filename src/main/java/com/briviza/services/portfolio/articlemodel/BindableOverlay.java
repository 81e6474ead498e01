package com.briviza.services.portfolio.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A base class for all overlays that can contain bindings.
 */
public abstract class BindableOverlay extends Overlay
{
	/**
	 * The bindings attached to this overlay.
	 */
	public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

	/**
	 * bindings is final and starts empty, so callers add to it rather than replace it.
	 */
	public BindableOverlay(String id)
	{
		super(id);
	}
}
