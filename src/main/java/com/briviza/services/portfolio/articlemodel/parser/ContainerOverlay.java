/*
 * An overlay that holds child overlays, named states and events, plus display settings with
 * defaults: no layout snapping, scroll indicators shown, visible from the start, circular viewing
 * off, and a transition duration of 500.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import com.briviza.services.portfolio.articlemodel.BindableOverlay;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

// An overlay holding child overlays, their states and events.
class ContainerOverlay extends BindableOverlay {
	public ContainerOverlay(final String overlayId) {
		super(overlayId);
	}

    enum LayoutPolicy {
        NONE("none"),
        SNAP("snap"),
        ;
        private String _name;

        LayoutPolicy(String name) {
            _name = name;
        }

        public String toString() {
            return _name;
        }

        /**
         * Matching is case-sensitive through contentEquals, so "SNAP" is rejected; null or unknown
         * text throws IllegalArgumentException.
         */
        public static LayoutPolicy fromString(final CharSequence cs) {
            if (cs != null) {
                for (LayoutPolicy lp : LayoutPolicy.values()) {
                    if (lp.toString().contentEquals(cs)) {
                        return lp;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
	public boolean showScrollIndicators = true;
	public boolean hiddenUntilTriggered = false;
    public String defaultState;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;

	public final List<Overlay> children = new ArrayList<Overlay>();
	/**
	 * A LinkedHashMap keeps states in insertion order, and each state name maps to a set of
	 * strings.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
	public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
}
