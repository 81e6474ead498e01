/*
 * Asks a paged chunk of collection elements to load more according to the option given at
 * construction.
 */
package com.briviza.services.portfolio.operation.collection;

import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void> {
	private final ISignalingPagedChunk _elements;
	private final ISignalingPagedChunk.LoadMoreOption _option;

	public CollectionLoadMoreElementsOperation(
			ISignalingPagedChunk elements, 
			ISignalingPagedChunk.LoadMoreOption option) {
		super(true);
		
		_elements = elements;
		_option = option;
	}

	/* (non-Javadoc)
	 * @see com.briviza.services.portfolio.operation.Operation#doWork()
	 */
	@Override
	protected void doWork() throws Throwable {
		// _key is inherited from Operation and is passed through to loadMore together with the
		// option.
		_elements.loadMore(_key, _option);
	}
}
