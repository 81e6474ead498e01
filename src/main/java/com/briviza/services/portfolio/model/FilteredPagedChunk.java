package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Wraps another paged chunk and exposes only the elements whose entity is visible according to the
 * visibility map. Paging, completion, ids and operations pass straight through to the wrapped
 * chunk. The filtered lists are built on first read and then kept current from the wrapped chunk's
 * added signal.
 */
public class FilteredPagedChunk implements ISignalingPagedChunk {

	/**
	 * Checked and set only while both list locks are held, so the initial copy from the wrapped
	 * chunk happens at most once.
	 */
	private boolean _hasFiltered = false;
	
	/**
	 * Every visible element, in chunk order.
	 */
	private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement>();
	
	/**
	 * The subset of _filteredElements whose isViewable() is true, in the same order.
	 */
	private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement>(); 
	
	/**
	 * Runs on the wrapped chunk's dispatch. Locks are taken in the same order as filterChunk
	 * (_filteredElements, then _filteredViewableElements), so these paths never take them in
	 * opposite order. An addition is forwarded even when every element was filtered out.
	 */
	private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {

		@Override
		public void onDispatch(ChunkElementsAddedData data) {
			synchronized (_filteredElements) {
				synchronized (_filteredViewableElements) {
					// Filter and dispatch this chunk addition
					final ChunkElementsAddedData filteredData = addElements(data);
					if (!_hasFiltered) {
						// The initial copy in filterChunk takes these elements from the wrapped chunk
						_filteredElements.clear();
						_filteredViewableElements.clear();
					}
					_elementsAddedSignal.dispatch(filteredData);
				}
			}
		}		
	};
	
	private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;

	private final ISignalingPagedChunk _unfilteredChunk;
	
	
	/**
	 * Visibility controls of Entities 
	 * The key is an entityId that may or may not exist in _unfilteredChunk.getElements
	 */
	private final Map<String, Boolean> _visibilityMap;
	
	/**
	 * A null visibilityMap means every entity is visible.
	 */
	public FilteredPagedChunk(final ISignalingPagedChunk chunk, final Map<String, Boolean> visibilityMap, final SignalFactory signalFactory) {
		_unfilteredChunk = chunk;
		_visibilityMap = visibilityMap;
		
		// The signal is assigned before the handler is registered, because the handler dispatches
		// on it.
		_elementsAddedSignal = signalFactory.createSignal();
		chunk.getElementsAddedSignal().add(_elementsAddedHandler);		
	}
	
	/**
	 * 1. Copy unfiltered list to filtered list
	 * 2. Remove entity from list if they must be invisible
	 */
	private void filterChunk() {
		synchronized (_filteredElements) {
			synchronized (_filteredViewableElements) {
				if (!_hasFiltered) {
					_hasFiltered = true;
					
					// The initial population uses the same path as a back insertion, so it keeps
					// the wrapped chunk's order.
					addElementsToBack(_unfilteredChunk.getElements());
				}
			}
		}
	}
	
	/**
	 * Filters the added elements into the front or back of the filtered lists.
	 *  
	 * @param addedData : raw data
	 * @return the added data restricted to the visible elements
	 */
	private ChunkElementsAddedData addElements(final ChunkElementsAddedData addedData) {
		final List<CollectionElement> filteredElements;
		
		// Any location other than FRONT is treated as a back insertion.
		if (addedData.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT) {
			filteredElements = addElementsToFront(addedData.elementsAdded);
		} else {
			filteredElements = addElementsToBack(addedData.elementsAdded);
		}
		
		// The forwarded data names this chunk as its source, not the wrapped chunk, and keeps the
		// original location.
		return new ChunkElementsAddedData(this, filteredElements, addedData.locationAdded);
	}
	
	/**
	 * Walks the batch backwards and inserts each kept element at index 0, so the batch keeps its
	 * own order ahead of the existing elements. For example, existing [X] plus added [A, B] gives
	 * [A, B, X].
	 */
	private List<CollectionElement> addElementsToFront(List<CollectionElement> elements) {
		final List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
		
		CollectionElement element;
		String entityId;
		
		for (int i = elements.size() - 1 ; i >= 0 ; i--) {
			element = elements.get(i);
			// An entity is hidden only when the map holds false for it; a null map or an absent
			// key means visible. A key mapped to a null Boolean throws on unboxing.
			entityId = element.getContentElement().getEntityId();
			
			// Entities visible by default
			if ((_visibilityMap == null) || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
				// Dispatched added elements
				filteredElements.add(0, element);
				
				// Add all to complete list
				_filteredElements.add(0, element);
				
				// Only elements that passed the visibility test reach this list, so the viewable
				// list is always a subset of the full list.
				if (element.isViewable()) {
					_filteredViewableElements.add(0, element);
				}
			}
		}
		
		return filteredElements;
	}
	
	private List<CollectionElement> addElementsToBack(List<CollectionElement> elements) {
		
		final List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
		
		CollectionElement element;
		String entityId;
		// Same visibility rule as addElementsToFront; kept elements are appended in input order.
		for (int i = 0 ; i < elements.size() ; i++) {
			element = elements.get(i);
			entityId = element.getContentElement().getEntityId();

			// Entities visible by default
			if ((_visibilityMap == null) || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
				// Dispatched added elements
				filteredElements.add(element);
				
				// Add all to complete list
				_filteredElements.add(element);
				if (element.isViewable()) {
					_filteredViewableElements.add(element);
				}
			}
		}
		
		return filteredElements;
	}

	@Override
	public boolean isEmpty() {
		// Comes from the wrapped chunk, so a chunk whose elements are all hidden still reports not
		// empty.
		return _unfilteredChunk.isEmpty();
	}

	@Override
	public boolean isComplete() {
		return _unfilteredChunk.isComplete();
	}

	/**
	 * When the chunk is complete, this is the filtered count. Otherwise it is the wrapped chunk's
	 * total, which includes hidden entities.
	 */
	@Override
	public int totalSize() {
		// 1. filter chunk
		filterChunk();

		// 2. return result
		final int size;
		//FIXME Does this actually comparable?
		if (isComplete()) {
			synchronized (_filteredElements) {
				size = _filteredElements.size();
			}
		} else {
			size = _unfilteredChunk.totalSize();
		}
		
		return size;
	}

	@Override
	public int pageSize() {
		return _unfilteredChunk.pageSize();
	}

	/**
	 * Counts visible elements, including ones that are not viewable.
	 */
	@Override
	public int currentSize() {
		// Free to use outside lock section
		filterChunk();
		
		synchronized (_filteredElements) {
			return _filteredElements.size();
		}
	}

	@Override
	public int currentViewableSize() {
		// Free to use outside lock section
		filterChunk();
		
		synchronized (_filteredViewableElements) {
			return _filteredViewableElements.size();
		}
	}

	@Override
	public void loadMore(ModificationKey key, ISignalingPagedChunk.LoadMoreOption option) throws DistributionException {
		_unfilteredChunk.loadMore(key, option);
	}

	@Override
	public int getId() {
		return _unfilteredChunk.getId();
	}

	/**
	 * The index refers to the viewable list, not the full filtered list.
	 */
	@Override
	public CollectionElement getViewableElement(int index) {
		// filter chunk
		filterChunk();

		// Return the element
		synchronized (_filteredViewableElements) {
			return _filteredViewableElements.get(index);
		}
	}
	
	@Override
	public LinkedList<CollectionElement> getElements() {
		// filter chunk
		filterChunk();

		// Return the copy
		synchronized (_filteredElements) {
			// The copy is made under the lock so callers can iterate it without holding the lock.
			return new LinkedList<>(_filteredElements);
		}
	}
	
	/**
	 * getElements already returns a fresh list.
	 */
	@Override
	public List<CollectionElement> getElementsClone() {
		// Return a new list so the caller doesn't need to synchronize
		return getElements();
	}

	@Override
	public LinkedList<CollectionElement> getViewableElements() {
		// filter chunk
		filterChunk();

		// Return the copy
		synchronized (_filteredViewableElements) {
			return new LinkedList<>(_filteredViewableElements);
		}
	}
	
	@Override
	public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
		return _elementsAddedSignal;
	}

	@Override
	public String getPrevPage() {
		return _unfilteredChunk.getPrevPage();
	}

	@Override
	public String getNextPage() {
		return _unfilteredChunk.getNextPage();
	}
	
	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _unfilteredChunk.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		_unfilteredChunk.registerOperation(operation);
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_unfilteredChunk.operationComplete(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		return _unfilteredChunk.validateKey(key);
	}
	
	@Override
	public String toString() {
		return "[" + getClass().getSimpleName() + ":" + hashCode() + ", unfilteredChunk=" + _unfilteredChunk + "]";
	}
}
