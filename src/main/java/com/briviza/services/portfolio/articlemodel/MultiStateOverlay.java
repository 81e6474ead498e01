package com.briviza.services.portfolio.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A multi-state overlay displays content dependent on its state. These states can be updated on demand from onEvent bindings or by swiping.
 */
public class MultiStateOverlay extends BindableOverlay
{
	public enum SwipeBehavior
	{
		/** Content cannot be swiped. */
		NONE,
		/** Content can be swiped vertically. */
		VERTICAL,
		/** Content can be swiped vertically in reverse direction. */
		VERTICAL_REVERSE,
		/** Content can be swiped horizontally. */
		HORIZONTAL,
		/** Content can be swiped horizontally in reverse direction. */
		HORIZONTAL_REVERSE
	}

	/**
	 * A container for the states in this overlay.
	 */
	public final Map<String, State> states = new LinkedHashMap<String, State>();

	/**
	 * This overlay's default state.
	 */
	public State defaultState;

	/**
	 * The swipe behavior allowed for this content.
	 */
	public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;

	/**
	 * If true, this overlay will be invisible until a state transition takes place.
	 */
	public boolean hiddenUntilTriggered = false;


	/**
	 * Whether or not the content is circular (i.e. the last frame/state also transitions to the first frame/state).
	 */
	public boolean circularViewEnabled = false;

	/**
	 * The transition duration (in milliseconds) of state changes.
	 */
	public int stateTransitionDuration = 500;

	/**
	 * states keeps insertion order, so iteration follows the order states were added. Re-adding an
	 * existing id replaces the value but keeps its original position. defaultState starts null.
	 */
	public MultiStateOverlay(String id)
	{
		super(id);
	}

	/**
	 * A single state of a multi-state overlay, holding its child overlays.
	 */
	public static class State
	{
		/**
		 * The identifier of the state.
		 */
		public final String id;

		/**
		 * The owner multi-state overlay of this state.
		 */
		public final MultiStateOverlay parent;

		/**
		 * The children overlays for this state
		 */
		public final List<Overlay> children;

		/**
		 * Each state starts with an empty child list. The parent is only stored, not updated, so
		 * the caller must also put this state into parent.states.
		 */
		public State(String name, MultiStateOverlay parent)
		{
			this.id = name;
			this.parent = parent;
			this.children = new ArrayList<>();
		}

		@Override
		public String toString()
		{
			return this.id;
		}
	}
}
