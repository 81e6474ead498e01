/*
 * Contract for a chunk of collection elements that is loaded page by page and is also an
 * OperationOwner. loadMore takes a page key and a LoadMoreOption and may throw
 * DistributionException. Added elements are announced through the elements-added signal. Elements
 * and sizes come in two kinds, all and viewable, besides the page size, total size and next or
 * previous page strings.
 */
package com.briviza.services.portfolio.signal.collection;

import com.briviza.services.portfolio.model.ChunkElementsAddedData;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.OperationOwner;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

public interface ISignalingPagedChunk extends OperationOwner {


	/**
	 * Passed to loadMore together with the page key.
	 */
	public enum LoadMoreOption {
		INIT, PREV, NEXT
	}

	public int getId();

	public boolean isComplete();

	public boolean isEmpty();

	public Signal<ChunkElementsAddedData> getElementsAddedSignal();

	public LinkedList<CollectionElement> getElements();

	public List<CollectionElement> getElementsClone();

	public LinkedList<CollectionElement> getViewableElements();

	public void loadMore(ModificationKey pageKey, LoadMoreOption option) throws DistributionException;

	public String getNextPage();

	public String getPrevPage();

	public int pageSize();

	public int currentSize();

	public int totalSize();

	public int currentViewableSize();

	public CollectionElement getViewableElement(int index);
}
