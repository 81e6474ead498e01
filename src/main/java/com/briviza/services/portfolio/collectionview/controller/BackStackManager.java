/*
 * Keeps a bounded history of visited collection elements with their article scroll positions, so
 * back navigation can restore both. All public operations are synchronized on the manager
 * instance.
 */
package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.model.ScrollPosition;
import com.briviza.services.portfolio.model.joins.CollectionElement;

import java.util.Stack;

/**
 * @warn DO NOT ADD PUBLIC METHODS THAT DON'T ACQUIRE AND RELEASE THE STACK LOCK!
 */
public class BackStackManager {

	/**
	 * Immutable pair of the element and its saved scroll position.
	 */
	public static class BackStackEntry {

		private final CollectionElement _element;
		private final ScrollPosition _articlePosition;

		public BackStackEntry(final CollectionElement element, final ScrollPosition articlePosition) {
			_element = element;
			_articlePosition = articlePosition;
		}

		public CollectionElement getElement() {
			return _element;
		}

		public ScrollPosition getArticlePosition() {
			return _articlePosition;
		}
	}

	private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();

	public synchronized void pushToBackStack(CollectionElement element, final ScrollPosition articlePosition) {
		// Drop the oldest entry once the stack grows past its limit
		if (_backStacks.size() > 26) {
			// Index 0 is the oldest entry. The check runs before each push, so the stack peaks at
			// 27: at 27 entries one is dropped, then one is pushed.
			_backStacks.remove(0);
		}
		final BackStackEntry entry = new BackStackEntry(element, articlePosition);
		_backStacks.push(entry);
	}

	/**
	 * Returns the newest entry, or null when the stack is empty, instead of throwing.
	 */
	public synchronized BackStackEntry popFromBackStack() {
		BackStackEntry entry = null;
		if (!_backStacks.empty()) {
			entry = _backStacks.pop();
		}
		return entry;
	}

	public synchronized void clear() {
		_backStacks.clear();
	}
}
