/*
 * Holds the working state of one chunked load: the chunk being loaded and its load option, plus
 * the neighbouring chunks merged into it and the elements it added.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * PagedChunkUpdater keeps run time data on chunked updates
 */
public class PagedChunkUpdater {

    public ISignalingPagedChunk.LoadMoreOption loadOption;
    public ISignalingPagedChunk thisChunk;
    public ISignalingPagedChunk prevChunkMerged;
    public ISignalingPagedChunk nextChunkMerged;
    public List<CollectionElement> elementsAdded;

    /**
     * Only the chunk and option are set here; both merged chunks and the added element list start
     * null and stay null until a caller assigns them, so readers must check for null.
     */
    public PagedChunkUpdater(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
        this.loadOption = option;
        this.thisChunk = chunk;
        this.prevChunkMerged = null;
        this.nextChunkMerged = null;
        this.elementsAdded = null;

    }
}
