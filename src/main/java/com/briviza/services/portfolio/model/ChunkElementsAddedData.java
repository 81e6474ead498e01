package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * Contains the information required to know which chunk added elements, where it added them, and the actual elements.
 */
public class ChunkElementsAddedData {
	public final ISignalingPagedChunk chunk;
	public final List<CollectionElement> elementsAdded;
	public final LocationAdded locationAdded;
	
	/**
	 * Tells whether the elements were added at the start or at the end of the chunk.
	 */
	public enum LocationAdded {
		FRONT,
		BACK,
	}

	/**
	 * Keeps the given references; the element list is not copied.
	 */
	public ChunkElementsAddedData(final ISignalingPagedChunk chunk, final List<CollectionElement> elementsAdded, final LocationAdded locationAdded) {
		this.chunk = chunk;
		this.elementsAdded = elementsAdded;
		this.locationAdded = locationAdded;
	}
}
