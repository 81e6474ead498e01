package com.briviza.services.portfolio.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Iterator with configurable traversal path and ending behavior.
 */
public class DpsIterator<T> implements Iterator<T> {

	/**
	 * The direction(s) for the iterator to traverse the list.
	 */
	public enum TraversalType {
		/** Begin traversal with the higher index, then the adjacent lower biased inward. */
		OUTWARD_HIGH_INDEX_FIRST,
		/** Begin traversal with the lower index, then the adjacent higher biased inward. */
		OUTWARD_LOW_INDEX_FIRST
	};

	private final List<T> _list;
	private final TraversalType _traversalType;
	private final int _firstInitialIndex;
	private final int _lastInitialIndex;
	private final boolean _wrapsAround;

	/**
	 * Index of the item returned by the next call to {@code next()}.
	 * Initial value is the first index given in the DpsIterator constructor.
	 */
	private int _currentIndex = 0;

	/**
	 * Lowest index reached so far when moving outward.
	 * Initial value is the first index given in the DpsIterator constructor.
	 */
	private int _backwardCounter = 0;

	/**
	 * Highest index reached so far when moving outward.
	 * Initial value is the last index given in the DpsIterator constructor.
	 */
	private int _forwardCounter = 0;

	/**
	 * Number of outward steps taken after the initial range has been traversed. Used to detect
	 * when there are no more values to return.
	 */
	private int _numIterations = 0;

	/**
	 * Constructs a new DpsIterator that starts at a single index.
	 *
	 * @param list The list to iterate through, must not be {@code null}. The list must contain
	 *             the initialIndex.
	 * @param initialIndex The single index to begin iteration at.
	 * @param traversalType The direction(s) for the iterator to traverse the list.
	 * @param wrapsAround {@code true} if traversal should wrap around the list, {@code false} if it
	 *                    should end at the last index in the specified traversal direction.
	 */
	public DpsIterator(List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround) {
		this(list, initialIndex, initialIndex, traversalType, wrapsAround);
	}

	/**
	 * Constructs a new DpsIterator that first iterates from the first index to the last one and
	 * then moves outward. list must contain firstInitialIndex and lastInitialIndex, and
	 * firstInitialIndex must be less than or equal to lastInitialIndex.
	 *
	 * @param list The list to iterate through, must not be {@code null}. The list must contain
	 *             firstIndex and lastIndex.
	 * @param firstInitialIndex The index to start iteration at.
	 * @param lastInitialIndex The end of the initial range. This must be >= firstInitialIndex.
	 * @param traversalType The direction(s) for the iterator to traverse the list.
	 * @param wrapsAround {@code true} if traversal should wrap around the list, {@code false} if it
	 *                    should end at the last index in the specified traversal direction.
	 */
	private DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex,
						TraversalType traversalType, boolean wrapsAround) {
		if (null == list) {
			throw new IllegalArgumentException("List must not be null");
		}

		if (!list.isEmpty()) {
			if (firstInitialIndex < 0 || firstInitialIndex >= list.size()) {
				throw new IllegalArgumentException("First index " + firstInitialIndex
						+ " is not contained within the list size " + list.size());
			}

			if (lastInitialIndex < 0 || lastInitialIndex >= list.size()) {
				throw new IllegalArgumentException("Last index " + lastInitialIndex
						+ " is not contained within the list size " + list.size());
			}

			if (lastInitialIndex < firstInitialIndex) {
				throw new IllegalArgumentException("Last index " + lastInitialIndex
						+ " must be greater than or equal to first index "
						+ firstInitialIndex);
			}

		}

		_firstInitialIndex = firstInitialIndex;
		_lastInitialIndex = lastInitialIndex;
		_list = list;
		_currentIndex = _backwardCounter = _firstInitialIndex;
		_forwardCounter = _lastInitialIndex;
		_traversalType = traversalType;
		_wrapsAround = wrapsAround;
	}

	@Override
	public boolean hasNext() {
		// Both -1 and list.size() end the iteration. With an empty list this is always false,
		// which is why the constructor skips the index checks when the list is empty.
		return (_currentIndex >= 0 && _currentIndex < _list.size());
	}

	@Override
	public T next() {
		// Callers must check hasNext first. At -1 or size, list.get throws
		// IndexOutOfBoundsException.
		T currentIndexValue = _list.get(_currentIndex);

		//Do the increment/decrements for the OUTWARD_HIGH_INDEX_FIRST/OUTWARD_LOW_INDEX_FIRST traversal types
		if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex) {
			_currentIndex ++;
		} else {
			// With wrapsAround the indices never run off the list. The walk then ends once every
			// element outside the initial range has been reached by an outward step.
			switch (_traversalType) {
				case OUTWARD_LOW_INDEX_FIRST:
				case OUTWARD_HIGH_INDEX_FIRST:
					// Once every element outside the initial range has been visited,
					// end the iteration with -1.
					_currentIndex = _numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1)
							? -1
							: getNextIndex();
					break;
				default:
					throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
			}
		}
		return currentIndexValue;
	}

	/**
	 * Computes the next index outside the initial range for the OUTWARD_LOW_INDEX_FIRST and
	 * OUTWARD_HIGH_INDEX_FIRST traversal types.
	 */
	private int getNextIndex() {
		int initialCounter;
		switch (_traversalType) {
			case OUTWARD_LOW_INDEX_FIRST:
				// Even steps go down and odd steps go up. For size 5 starting at 2 without
				// wrapping: LOW gives 2, 1, 3, 0, 4, and HIGH gives 2, 3, 1, 4, 0. Then an
				// out-of-range index ends it.
				initialCounter = _numIterations++ % 2 == 0
						? --_backwardCounter
						: ++_forwardCounter;
				break;
			case OUTWARD_HIGH_INDEX_FIRST:
				initialCounter = _numIterations++ % 2 == 0
						? ++_forwardCounter
						: --_backwardCounter;
				break;
			default:
				throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
		}

		/**
		 * If we have reached one of the ends, either wrap around (_wrapsAround == true),
		 * or go in the other direction
		 */
		int rolloverCounterIndex = initialCounter;
		// Without wrapping, an exhausted side hands its step to the other counter, so traversal
		// carries on one way. For example, size 3 starting at 0 with LOW gives 0, 1, 2, then 3
		// ends it. With wrapping, only one overrun is corrected: for size 5, -1 becomes 4 and 5
		// becomes 0.
		if (initialCounter < 0) {
			rolloverCounterIndex = _wrapsAround ? initialCounter + _list.size() : ++_forwardCounter;
		} else if (initialCounter >= _list.size()) {
			rolloverCounterIndex = _wrapsAround ? initialCounter % _list.size() : --_backwardCounter;
		}

		return rolloverCounterIndex;
	}

	@Override
	public void remove() {
		// Not a supported function at this time
		throw new UnsupportedOperationException("Remove is not implemented.");
	}

	/**
	 * Returns the index of the object that will be returned on the next call to {@code next()} or {@code -1},
	 * if {@code hasNext()} would return false;
	 */
	public int getIndexOfNextItem() {
		return (hasNext() ? _currentIndex : -1);
	}

}
