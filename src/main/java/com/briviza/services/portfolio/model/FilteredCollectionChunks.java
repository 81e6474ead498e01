/*
 * Presents a filtered view of another IChunkList. Each delegate chunk is wrapped once in a
 * FilteredPagedChunk built with the shared visibility map, and the wrapper is stored in a list and
 * in maps keyed by chunk id. The delegate's added, removed and merged signals are passed on as
 * this list's own signals, carrying wrappers instead of raw chunks. Chunks the delegate already
 * holds are wrapped later, on the first read or event, through filterChunks. Loads and merges go
 * to the delegate, and the wrapper for the delegate's result is then looked up by id. Every edit
 * to the list or the maps happens while holding the monitor of _filteredChunks.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.collectionview.controller.LoadAtTarget;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements {@link IChunkList} to make a Filtered version of it.
 * It is a delegating wrapper to the "unfiltered" ChunkList.
 */
public class FilteredCollectionChunks implements IChunkList
{
	/**
	 * Wrappers keyed by id; addNewChunk checks it to reject duplicates, and every lookup from a
	 * delegate chunk goes through it.
	 */
	private Map<Integer,FilteredPagedChunk> _filteredChunkIdMap = new HashMap<Integer, FilteredPagedChunk>();
	/**
	 * The raw delegate chunk behind each wrapper, added and removed together with it.
	 */
	private Map<Integer,ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<Integer, ISignalingPagedChunk>();
	/**
	 * Wrappers in the order they were added; also the monitor that guards this list and both maps.
	 */
	private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<ISignalingPagedChunk>();

	/**
	 * Volatile so the unlocked check at the top of filterChunks sees a value that another thread
	 * set under the lock.
	 */
	private volatile boolean _hasFiltered = false;

	public FilteredCollectionChunks(final IChunkList chunks, final Map<String,Boolean> visibilityMap, final SignalFactory signalFactory)
	{
		_unfilteredList = chunks;
		_visibilityMap = visibilityMap;
		_signalFactory = signalFactory;
		
		// These are the signals the handlers below dispatch to this list's listeners, with wrapped
		// chunks.
		_chunkMergedSignal = signalFactory.createSignal();
		_chunkAddedSignal = signalFactory.createSignal();
		_chunkRemovedSignal = signalFactory.createSignal();

		// Watch the delegate ChunkList for events and dispatch signals
		_unfilteredList.getChunkMergedSignal().add( _chunkMergedHandler );
		
		// The handler fields are instance initializers, so they already exist when this body runs,
		// even though they are declared further down.
		_unfilteredList.getChunkAddedSignal().add( _chunkAddedHandler );
		_unfilteredList.getChunkRemovedSignal().add( _chunkRemovedHandler );
	}

	/**
	 * Lazily wraps every chunk the delegate already holds, once. The delegate's chunks are read
	 * before this list is locked: the delegate signals added chunks while it holds its own lock, so
	 * taking the two locks in the other order deadlocks. The flag is set before the loop because
	 * addNewChunk calls back into this method; the re-entrant lock and the set flag make that
	 * nested call return at once.
	 */
	private void filterChunks()
	{
		if (_hasFiltered)
		{
			return;
		}
		final List<ISignalingPagedChunk> chunkList = _unfilteredList.getChunks();
		synchronized (_filteredChunks)
		{
			// Checked again under the lock, because another thread may have finished the wrapping
			// while this one waited.
			if (!_hasFiltered)
			{
				_hasFiltered = true;
				for (final ISignalingPagedChunk chunk : chunkList)
				{
					addNewChunk(chunk);
				}
			}
		}
	}

	/**
	 * Wraps one delegate chunk and registers it. If the id is already registered, it logs a
	 * warning and returns the existing wrapper, so a duplicate never creates a second wrapper.
	 */
	private ISignalingPagedChunk addNewChunk(final ISignalingPagedChunk chunk)
	{
		synchronized (_filteredChunks)
		{
			// On the first call triggered by a signal, this wraps every existing delegate chunk
			// before the new one. If the delegate's list already held the new chunk, the check
			// below finds it and the existing wrapper is returned.
			filterChunks();
			ISignalingPagedChunk filteredChunk = null;
			if (!_filteredChunkIdMap.containsKey( chunk.getId() ) )
			{
				final FilteredPagedChunk newChunk = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);
				filteredChunk = newChunk;
				_filteredChunks.add(filteredChunk);
				_filteredChunkIdMap.put(newChunk.getId(), newChunk);
				_unfilteredChunkIdMap.put(chunk.getId(), chunk);
			}
			else
			{
				DpsLog.w(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to re-add a chunk in a FilteredCollection: %d", chunk.getId());
				filteredChunk = _filteredChunkIdMap.get( chunk.getId() );
			}
			return filteredChunk;
		}
	}

	/**
	 * Removes the wrapper for the chunk's id from all three collections and returns it; for an
	 * unknown id it logs an error and returns null.
	 */
	private ISignalingPagedChunk removeChunk(final ISignalingPagedChunk chunk)
	{
		synchronized (_filteredChunks)
		{
			filterChunks();
			ISignalingPagedChunk filteredChunk = null;
			if ( _filteredChunkIdMap.containsKey(chunk.getId()) )
			{
				filteredChunk = _filteredChunkIdMap.get( chunk.getId() );
				_filteredChunks.remove(filteredChunk);
				_filteredChunkIdMap.remove(chunk.getId());
				_unfilteredChunkIdMap.remove(chunk.getId());
			}
			else
			{
				DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to remove a non-existent chunk in a FilteredCollection: %d", chunk.getId());
			}
			return filteredChunk;
		}
	}

	/**
	 * Returns the live list without copying or locking; callers hold the _filteredChunks monitor
	 * while they use it.
	 */
	private ArrayList<ISignalingPagedChunk> getChunksInternal()
	{
		filterChunks();
		return _filteredChunks;
	}

	@Override
	public List<ISignalingPagedChunk> getChunks()
	{
		filterChunks();
		synchronized (_filteredChunks)
		{
			// Returns a copy, so callers can iterate while signals add or remove wrappers.
			return new ArrayList<ISignalingPagedChunk>(getChunksInternal());
		}
	}

	/**
	 * Returns the first chunk in the FilteredCollection,
	 * i.e. the one without a previous page.
	 */
	@Override
	public ISignalingPagedChunk getLeadingChunk()
	{
		filterChunks();
		synchronized (_filteredChunks)
		{
			// Scans in insertion order; returns null if the list is empty or every chunk has a
			// previous page.
			for( final ISignalingPagedChunk chunk : getChunksInternal() )
			{
				if( null == chunk.getPrevPage())
				{
					return chunk;
				}
			}
		}
		return null;
	}

	@Override
	public ISignalingPagedChunk loadAt(final LoadAtTarget loadAtTarget) throws Throwable
	{
		// The load runs in the delegate; its result is then mapped to a wrapper by id. If no
		// wrapper exists for that id, an error is logged and null is returned.
		final ISignalingPagedChunk chunk = _unfilteredList.loadAt(loadAtTarget);
		filterChunks();
		ISignalingPagedChunk filteredChunk = null;
		synchronized (_filteredChunks)
		{
			if ( _filteredChunkIdMap.containsKey(chunk.getId()) )
			{
				filteredChunk = _filteredChunkIdMap.get( chunk.getId() );
			}
			else
			{
				DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId() );
			}
		}
		return filteredChunk;
	}

	/**
	 * Turns an update on a wrapper into one on the raw chunk. The raw PagedChunk is read from the
	 * database by the same id, converted to a string, and passed with the same load option to the
	 * delegate. An unknown id or a database failure is only logged.
	 */
	@Override
	public void mergeChunkIfOverlapped(final PagedChunkUpdater chunkUpdater)
	{
		final ISignalingPagedChunk chunk = chunkUpdater.thisChunk;
		PagedChunk unfilteredChunk;
		try
		{
			if (!_filteredChunkIdMap.containsKey(chunk.getId()))
			{
				DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId() );
			}
			else
			{
				unfilteredChunk = PagedChunk.getDao().queryForId(""+chunk.getId());
				final PagedChunkUpdater unfilteredChunkUpdater = new PagedChunkUpdater(unfilteredChunk, chunkUpdater.loadOption);
				_unfilteredList.mergeChunkIfOverlapped(unfilteredChunkUpdater);
			}
		}
		catch (final SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Could not find unfiltered version of PagedChunk");
		}
	}

	/**
	 * The same id lookup loadAt does, used by the merge handler; it returns null and logs an error
	 * when the id is unknown.
	 */
	private FilteredPagedChunk getChunk(final ISignalingPagedChunk chunk)
	{
		FilteredPagedChunk filteredChunk = null;
		synchronized (_filteredChunks)
		{
			if ( _filteredChunkIdMap.containsKey(chunk.getId()) )
			{
				filteredChunk = _filteredChunkIdMap.get( chunk.getId() );
			}
			else
			{
				DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId() );
			}
		}
		return filteredChunk;
	}

	@Override
	public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
		return _chunkMergedSignal;
	}
	@Override
	public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
		return _chunkAddedSignal;
	}
	@Override
	public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
		return _chunkRemovedSignal;
	}
	@Override
	public void handleUpdate(final PagedChunkUpdater updater) {
		DpsLog.e(DpsLogCategory.CHUNKS, "FilteredCollectionChunks.handleUpdate is called but not implemented");
	}

	private final IChunkList _unfilteredList;
	private final Signal.Handler<ISignalingPagedChunk> _chunkAddedHandler = new Signal.Handler<ISignalingPagedChunk>() {
		@Override
		public void onDispatch(final ISignalingPagedChunk data)
		{
			// Only dispatch a new chunk if it has not been filtered yet
			if( !_filteredChunkIdMap.containsKey(data.getId()) )
			{
				// addNewChunk may first wrap all existing delegate chunks; listeners receive
				// whichever wrapper it returns for this id.
				_chunkAddedSignal.dispatch( addNewChunk(data) );
			}
		}
	};
	private final Signal.Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Signal.Handler<ISignalingPagedChunk>() {
		@Override
		public void onDispatch(final ISignalingPagedChunk data)
		{
			// Only dispatch a removed chunk if it has been filtered
			if( _filteredChunkIdMap.containsKey(data.getId()))
			{
				// Listeners receive the removed wrapper, not the raw chunk.
				_chunkRemovedSignal.dispatch( removeChunk(data) );
			}
		}
	};

	/**
	 * Passes on a delegate merge as the same change between the matching wrappers, with this list
	 * as the source. Either side is null if its id is not wrapped when this runs.
	 */
	private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
		@Override
		public void onDispatch(final PropertyChange<IChunkList> data)
		{
			final ISignalingPagedChunk removedChunk = (ISignalingPagedChunk) data.getOldValue();
			final ISignalingPagedChunk updatedChunk = (ISignalingPagedChunk) data.getNewValue();
			final FilteredPagedChunk oldValue = getChunk( removedChunk );
			final FilteredPagedChunk newValue = getChunk( updatedChunk );
			_chunkMergedSignal.dispatch( new PropertyChange<IChunkList>(FilteredCollectionChunks.this, "chunkMerge", oldValue, newValue, FilteredCollectionChunks.this ));
		}
	};

	// map of the visibilities
	private final Map<String,Boolean> _visibilityMap;
	private final SignalFactory _signalFactory;
	private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
	private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
	private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;
}
