package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.collectionview.controller.LoadAtTarget;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * Represents a collection of {@link ISignalingPagedChunk}s.<br/>
 * Each chunk is a view into the collection but only contains whatever the server has provided. 
 * When the server provides a Chunk whose elements overlap a prior Chunk, those Chunks are merged
 * as well.
 */
public interface IChunkList {
	/**
	 * The current collection of {@link ISignalingPagedChunk}s, in order.
	 */
	List<ISignalingPagedChunk> getChunks();
	
	Signal<ISignalingPagedChunk> getChunkAddedSignal();
	
	Signal<ISignalingPagedChunk> getChunkRemovedSignal();
	
	/**
	 * A merge is reported as a property change of the whole list, not per chunk.
	 */
	Signal<PropertyChange<IChunkList>> getChunkMergedSignal();
	
	ISignalingPagedChunk getLeadingChunk();
	
	/**
	 * Declared to throw Throwable, so callers must catch Throwable, not only Exception.
	 */
	ISignalingPagedChunk loadAt(LoadAtTarget target) throws Throwable;
	
	void handleUpdate(PagedChunkUpdater chunk);
	
	/**
	 * Determines whether two chunks in the {@link IChunkList} should be merged and then merges them.
	 * 
	 * @param chunk
	 */
	void mergeChunkIfOverlapped(PagedChunkUpdater chunk);
}
