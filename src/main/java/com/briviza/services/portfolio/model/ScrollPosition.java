package com.briviza.services.portfolio.model;

import java.io.Serializable;

public abstract class ScrollPosition implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized subclasses readable across builds; change it only
	 * when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 4329997409106173755L;
	
	public ScrollPosition() {
		
	}
	
	/**
	 * Tests whether this scroll position is valid, that is, 
	 * whether this scroll position contains valid data.
	 * 
	 * @return <code>true</code> if this ScrollPosition contains data, <code>false</code> otherwise.
	 */
	public abstract boolean isValid();
	
	@Override
	public abstract boolean equals(Object otherScrollPosition);
	
	public abstract boolean equalsIntervalIndexWindow(ScrollPosition otherScrollPosition);
}
