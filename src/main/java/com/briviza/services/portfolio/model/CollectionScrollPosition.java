/*
 * Records where a collection view is scrolled: a window of left and right indexes, the focused
 * index and element name, and, when known, the paged chunk and the elements in view. The full
 * constructor requires the chunk and the element list, while the name-only constructor leaves the
 * indexes at 0 and both references null. equals compares the three indexes and the name, and
 * hashCode uses only the name, so equal positions share a hash. Serialization keeps only the focus
 * name.
 */
package com.briviza.services.portfolio.model;

import android.annotation.SuppressLint;

import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Represents a scroll position in a Collection. Holds the left, focus, and right indexes
 * along with the name of the focused entity.
 */
public class CollectionScrollPosition extends ScrollPosition {
	/**
	 * Written at the start of the stream by writeObject and skipped by readObject.
	 */
	private static final long serialVersionUID = 304L;
	
	public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex, String focusEntityName, ISignalingPagedChunk chunk, List<CollectionElement> viewableElements) {
		if(chunk == null) {
			throw new IllegalArgumentException("Chunk must not be null. If we don't know the full position, use the other constructor.");
		}
		
		if(viewableElements == null) {
			throw new IllegalArgumentException("Viewable elements must not be null. If we don't know the full position, use the other constructor.");
		}
		
		_leftIndex = leftIndex;
		_rightIndex = rightIndex;
		_focusIndex = focusIndex;
		_focusEntityName = focusEntityName;
		_chunk = chunk;
		_viewableElements = viewableElements;
	}
	
	public CollectionScrollPosition(String focusEntityName) {
		_focusEntityName = focusEntityName;
	}
	
	public int getLeftIndex() {
		return _leftIndex;
	}
	
	public int getRightIndex() {
		return _rightIndex;
	}
	
	private int _focusIndex = 0;
	public int getFocusIndex() {
		return _focusIndex;
	}
	
	private String _focusEntityName = null;
	public String getFocusEntityName() {
		return _focusEntityName;
	}
	
	public CollectionElement getFocusElement() {
		return getElementAtViewableIndex(_focusIndex);
	}
	
	public CollectionElement getElementAtViewableIndex(int viewableIndex) {
		// Out-of-range or missing entries give null: with 3 elements, indexes 0 to 2 return
		// elements, while 3 or -1 return null.
		return (_viewableElements != null && viewableIndex >= 0 && viewableIndex < _viewableElements.size()) ? _viewableElements.get(viewableIndex) : null;
	}
	
	private ISignalingPagedChunk _chunk;
	public ISignalingPagedChunk getChunk() {
		return _chunk;
	}
	public List<CollectionElement> getViewableElements() {
		return _viewableElements;
	}
	
	/**
	 * Finds and returns the viewable index of the provided element name or returns -1 if name doesn't exist.
	 */
	public int getViewablePosition(String elementName) {
		// Scans in order and returns the first match, so names a, b, c give 2 for "c". A null name
		// or a missing element list gives -1.
		int position = 0;
		if (null != elementName && _viewableElements != null) {
			for (CollectionElement viewableElm : _viewableElements) {
				if (elementName.equals(viewableElm.getContentElement().getName())) {
					return position;
				}
				position++;
			}
			return -1;
		} else {
			return -1;
		}
	}
	
	private List<CollectionElement> _viewableElements;

	private int _leftIndex = 0;
	private int _rightIndex = 0;
	
	@Override
	public boolean equals(Object other) {
		if(other == this) {
			return true;
		}
		
		// The chunk and viewable elements take no part in equality; the names match when both are
		// null or equal.
		final CollectionScrollPosition otherPosition = (other instanceof CollectionScrollPosition) ? (CollectionScrollPosition) other : null;
		return otherPosition != null 
			&& otherPosition._leftIndex == _leftIndex
			&& otherPosition._rightIndex == _rightIndex
			&& otherPosition._focusIndex == _focusIndex
			&& (otherPosition._focusEntityName == _focusEntityName || (_focusEntityName != null && _focusEntityName.equals(otherPosition._focusEntityName)));
	}
	
	@Override
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		boolean equal = false;
		if (other instanceof CollectionScrollPosition) {
			CollectionScrollPosition collectionPosition = (CollectionScrollPosition) other;
			// Unlike equals, this ignores the focus index: two windows of 2..6 with the same name
			// are equal here whether the focus is 3 or 5.
			if (_leftIndex == collectionPosition._leftIndex && _rightIndex == collectionPosition._rightIndex
					&& (collectionPosition._focusEntityName == _focusEntityName
							|| _focusEntityName != null && _focusEntityName.equals(collectionPosition._focusEntityName))) {
				equal = true;
			}
		}
		return equal;
	}
	
	@Override
	public boolean isValid() {
		// For example, left 2, focus 5, right 4 is invalid, while the name-only constructor gives
		// 0, 0, 0, which is valid.
		return _leftIndex <= _focusIndex && _focusIndex <= _rightIndex;
	}
	
	@Override
	public int hashCode() {
		// A null name hashes to -1.
		return _focusEntityName == null ? -1 : _focusEntityName.hashCode();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// To allow for version checking
		out.writeLong(serialVersionUID);
		// writeUTF cannot take null, so a null name is written as an empty string. readObject
		// turns an empty string back into null, so an empty name is also restored as null.
		out.writeUTF(_focusEntityName == null ? "" : _focusEntityName);
	}
	
	// Called when de-serialized
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The serial version is read and ignored
		in.readLong();
		// Indexes, chunk and elements are not in the stream, so a restored object has them at 0
		// and null.
		_focusEntityName = in.readUTF();
		if(Strings.isNullOrEmpty(_focusEntityName)) {
			_focusEntityName = null;
		}		
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s", getClass().getSimpleName(), _leftIndex, _rightIndex, _focusIndex, _focusEntityName);
	}
}
