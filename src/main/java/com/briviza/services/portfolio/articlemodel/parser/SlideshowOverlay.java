/*
 * Holds slideshow overlay settings, with defaults set at field initialisation: cross-fade on with
 * a 0.5 delay, no auto start, loopCount -1, tap and swipe enabled, and an auto transition duration
 * of 2. Layout holds the display bounds and the buttons. Each button has its own bounds and the
 * asset ids for its default, target and selected states. assets is a LinkedHashMap, so iteration
 * follows insertion order.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import android.graphics.Rect;

import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay {
	
	static final class Button {
		public Rect bounds;
		public String defaultId;
		public String targetId;
		public String selectedId;
		public boolean stopEnabled;
	}

	static final class Layout {
		public Rect displayBounds;
		public List<Button> buttons;
	}

	public Layout layout;
	public boolean crossFadeImages = true;
	public float crossFadeImageDelay = 0.5f;
	public boolean defaultSelected = true;
	public boolean autoStart = false;
	public float autoStartDelay = 0;
	public int loopCount = -1;
	public boolean reverseImageOrder = false;
	public boolean tapEnabled = true;
	public boolean swipeEnabled = true;
	public boolean swipeStop = false;
	public float autoTransitionDuration = 2f;
	public boolean autoPlayStopAtLast = false;
	public LinkedHashMap<String, Asset> assets;

	public SlideshowOverlay(String id) {
		super(id);
	}
	
}
