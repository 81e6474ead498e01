package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.collectionview.controller.LoadAt;
import com.briviza.services.portfolio.collectionview.controller.LoadAtTarget;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.model.enums.EntityType;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.ContentDescriptor;
import com.briviza.services.portfolio.model.vo.ElementsDescriptor;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ExceptionUtils;
import com.briviza.services.portfolio.utils.HttpUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A CollectionChunks represents a list of chunks/pages associated with a Collection. Once loaded, Collection uses the
 * CollectionChunks to query, load, add and remove chunks, etc. All the chunks in the CollectionChunks are sorted
 * by the sortValue of the first element in each chunks.
 *
 */
public class CollectionChunks implements IChunkList, Serializable
{
    private static final long serialVersionUID = 1L;

    /** Collection id */
    private String _collectionId = null;
    /** Reference to the owner Collection (cached) */
    private Collection _collection = null;
    /** Sorted list of chunks associated with the collection. The sorted order is determined by the sortValue of the
     * first element in each chunk. */
    private final LinkedList<ISignalingPagedChunk> _chunks = new LinkedList<ISignalingPagedChunk>();
    /** Lock object used for synchronized access to the list of chunks */
    private final Object _chunksLock = new Object();
    /** Indicates whether the chunks from this collection has been loaded from the database */
    private final AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);

    /**
     * Static injection must run before any instance is built. The three signal fields below call
     * _signalFactory.createSignal() in their initializers, so a null factory makes construction
     * fail.
     */
    @Inject static SignalFactory _signalFactory;
    /** Signals - see IChunkList interface for details */
    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal = _signalFactory.createSignal();


    /** Services */
    @Inject EntityFactory _entityFactory;
    /**
     * These services are package-private so the members injector in this package can assign them.
     * They are null while the constructor runs and are set only once injection happens.
     */
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject DatabaseUtils _databaseUtils;
    @Inject ExceptionUtils _exceptionUtils;
    @Inject CollectionDependencyHelper  _helper;
    @Inject EntitlementHelper _entitlementHelper;

    /**
     * Creates a CollectionChunks
     *
     * @param collection
     */
    public CollectionChunks(Collection collection)
    {
    	// The collection must be non-null. Only _collectionId is serialized, so getCollection()
    	// reloads _collection from it whenever the field is null.
    	_collection = collection;
        _collectionId = collection.getId();
    }

    /**
     * Creates a PagedChunk from a raw elements descriptor and adds it to the chunk list. The PagedChunk is not persisted.
     * Used to register a chunk that was loaded from the network, and convert it to a chunk.
     */
    public PagedChunk createPagedChunk(ElementsDescriptor desc)
    {
        // The stored chunks are listed before the new one is stored, which happens before its
        // elements are added (and a chunk's first elements are not signalled): a first listing on
        // another thread meanwhile would take it in empty, and a filtered view of it stays empty.
        getChunksInternal();
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, desc);
        addChunkSorted(chunk);
        return chunk;
    }

    /**
     * Creates a chunk containing the list of collection elements and adds it to the chunk list. The PagedChunk is
     * not persisted.
     *
     * @param elements List of elements added to the collection.
     */
    public PagedChunk createPagedChunk(List<CollectionElement> elements)
    {
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
        addChunkSorted(chunk);
        return chunk;
    }

    /**
     * Returns the internal list of chunks associated with the collection.
     *
     * Note: only modifiable if internal list is protected by synchronized blocks on _chunksLock
     */
    private LinkedList<ISignalingPagedChunk> getChunksInternal()
    {
        // The flag is set before loading, so the database is read at most once per instance. If
        // the query throws, the list stays empty and is not loaded again. Locks nest here as
        // _hasLoadedChunks, then PagedChunk.DATABASE_LOCK, then _chunksLock inside addChunkSorted.
        synchronized (_hasLoadedChunks)
        {
            if (!_hasLoadedChunks.getAndSet(true))
            {
                Collection collection = getCollection();
                synchronized (PagedChunk.DATABASE_LOCK)
                {
                    try
                    {
                        // Id order only affects how equal sort values are handled. The final order
                        // comes from addChunkSorted.
                        List<PagedChunk> chunks = PagedChunk.getDao().queryBuilder().orderBy(
                            "id", true).where().eq("collectionId", collection).query();

                        if (chunks != null)
                        {
                            for (PagedChunk chunk : chunks)
                            {
                                // Uses the two-argument overload on the field directly. Each
                                // insert still dispatches the chunk-added signal.
                                addChunkSorted(chunk, _chunks);
                            }
                        }
                    }
                    catch(SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: %s", _collectionId);
                    }
                }
            }
        }
        // Returns the live list, not a copy. Any change to it must be made inside synchronized
        // (_chunksLock).
        return _chunks;
    }

    /**
     * Returns a copy of the list of chunks associated with the collection.
     */
    @Override
    public List<ISignalingPagedChunk> getChunks()
    {
        LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
        // A snapshot: later adds, removes or merges do not show in the returned list.
        return new ArrayList<ISignalingPagedChunk>(chunks);
    }

    /**
     * Returns the leading chunk associated with the collection. The leading chunk refers to
     * the first chunk without a previous chunk.
     * @return the leading chunk.
     */
    @Override
    public ISignalingPagedChunk getLeadingChunk()
    {
        synchronized (_chunksLock)
        {
            Iterator<ISignalingPagedChunk> it = getChunksInternal().iterator();
            while (it.hasNext())
            {
                ISignalingPagedChunk chunk = it.next();
                // Chunks absorbed by a merge get "deprecated" as their prev page, so they never
                // qualify here. Returns null when the list is empty or every chunk has a prev
                // page.
                if ((chunk.getPrevPage() == null))
                {
                    return chunk;
                }
            }
        }
        return null;

    }

    public Collection getCollection() {
		if (_collection == null)
		{
		    // Checked again inside the lock so concurrent callers query once. On SQLException the
		    // field stays null, null is returned and the next call tries again.
		    synchronized (Collection.DATABASE_LOCK)
		    {
		        if (_collection == null)
		        {
		            try
		            {
		                _collection = Collection.getDao().queryForId(_collectionId);
		            }
		            catch (SQLException e)
		            {
		                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: %s", _collectionId);
		            }
            	}
		    }
		}

	    return _collection;
	}

	/**
     * Loads the chunk at the target.
     */
    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable
    {
        ISignalingPagedChunk chunk = null;
        // Any LoadAt type other than the three below leaves chunk null.
        if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type)
        {
            // Is a chunk already there?
            chunk = findChunk(loadAtTarget.target);
            if (chunk == null)
            {
                EntityType type = EntityType.parse(loadAtTarget.target.type.name);
                String path = _httpUtils.createFindElementHref(getCollection(), type, loadAtTarget.target.name);

                ElementsDescriptor desc = findElement(path, getCollection());

                if (desc != null)
                {
                    // The ElementsDescriptor overload adds the chunk without persisting it. The
                    // GetEntity and local-cache paths persist theirs.
                    chunk = createPagedChunk(desc);
                }
            }
        }
        else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type)
        {
            EntityType type = EntityType.parse(loadAtTarget.target.type.name);
            String path = _httpUtils.createGetEntityHref(type, loadAtTarget.target.name, _settingsService.getSegmentName());

            ContentDescriptor desc = getEntity(path, loadAtTarget);
            if (desc != null)
            {
                // The ContentDescriptor overload builds a one-element chunk and persists it. It
                // returns null for a descriptor that is neither a collection nor an article.
                chunk = createPagedChunk(desc);
            }
        }
        else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type)
        {
            chunk = loadFromLocalCache(loadAtTarget);
        }
        return chunk;
    }

    /**
     * Merges the updated chunk with its neighbouring chunks when their sort values overlap.
     *
     * @param chunkUpdater the update describing the chunk and how it was loaded; it records which chunks were merged.
     */
    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater)
    {
        ISignalingPagedChunk.LoadMoreOption option = chunkUpdater.loadOption;
        ISignalingPagedChunk thisChunk = chunkUpdater.thisChunk;

        ISignalingPagedChunk prevChunk = null;
        ISignalingPagedChunk currChunk = null;
        ISignalingPagedChunk nextChunk = null;

        // Synchronize the check in case multiple chunk updaters ask for updates at the same time
        synchronized (_chunksLock)
        {
            boolean found = false;
            // Reads _chunks directly, not getChunksInternal(), so stored chunks must already be
            // loaded. If thisChunk is not found, currChunk ends as the last chunk, prevChunk as
            // the one before it, and nextChunk stays null.
            ListIterator<ISignalingPagedChunk> it = _chunks.listIterator();
            while (it.hasNext())
            {
                prevChunk = currChunk;
                currChunk = it.next();
                if (currChunk != thisChunk)
                {
                    continue;
                }

                found = true;
                if (it.hasNext())
                {
                    nextChunk = it.next();
                }
                else
                {
                    nextChunk = null;
                }
                break;
            }

            // INIT is the only option that repositions thisChunk. PREV and NEXT use the neighbours
            // found above.
            if (ISignalingPagedChunk.LoadMoreOption.INIT == option)
            {
                if (found)
                {
                    // A chunk was found which is the same instance we are searching for, which means it is fine for
                    // now but we should check its position in the list just to be sure - For example, a previous page
                    // request could have updated this chunk and its sort value could have been influenced
                    _chunks.remove(thisChunk);
                    // The remove above sends no removed signal. This re-add dispatches the
                    // chunk-added signal again, with _chunksLock held.
                    addChunkSorted(thisChunk);

                    // Neighbours are searched again because the re-insert may have moved
                    // thisChunk. The search starts afresh from the list's head, so a chunk
                    // listed first has no previous chunk (and is not merged into itself).
                    currChunk = null;
                    it = _chunks.listIterator();
                    while (it.hasNext())
                    {
                        prevChunk = currChunk;
                        currChunk = it.next();
                        if (currChunk != thisChunk)
                        {
                            continue;
                        }
                        if (it.hasNext())
                        {
                            nextChunk = it.next();
                        }
                        else
                        {
                            nextChunk = null;
                        }
                        break;
                    }
                }
                else
                {
                    // Perform an insertion/overlap check if the chunk is not already in the list
                    String sortValue = thisChunk.getElements().getFirst().getSortValue();
                    // thisChunk and every listed chunk must have at least one element here.
                    // getFirst() throws NoSuchElementException on an empty list.
                    currChunk = null;
                    it = _chunks.listIterator();
                    while (it.hasNext())
                    {
                        prevChunk = currChunk;
                        currChunk = it.next();
                        String chunkFirstSortValue = currChunk.getElements().getFirst().getSortValue();
                        // The first chunk sorting after the new chunk becomes the next chunk
                        if (chunkFirstSortValue.compareTo(sortValue) > 0)
                        {
                            // Example: listed first values "b", "f", "k" and thisChunk starting at
                            // "g". The scan stops at "k", so nextChunk is the "k" chunk and
                            // prevChunk the "f" chunk.
                            nextChunk = currChunk;
                            break;
                        }
                    }
                }
            }

            // Check with previous chunk if the current chunk is meant to be scoped there
            if ((null != prevChunk) && ((ISignalingPagedChunk.LoadMoreOption.PREV == option) || (ISignalingPagedChunk.LoadMoreOption.INIT == option)))
            {
                // Overlap means the previous chunk ends at or after thisChunk's first value. For
                // example, prev ends "m" and thisChunk starts "k": "m".compareTo("k") > 0, so they
                // merge. The order is lexicographic String order, so "10" sorts before "9".
                String prevSortValue = prevChunk.getElements().getLast().getSortValue();
                String currSortValue = thisChunk.getElements().getFirst().getSortValue();
                if ((null != prevSortValue) && (prevSortValue.compareTo(currSortValue) >= 0))
                {
                    // The merge only moves elements and records prevChunkMerged. Removing the
                    // absorbed chunk from the list and the database is done in handleUpdate.
                    mergePreviousChunkIntoNextChunk((PagedChunk)prevChunk, (PagedChunk)thisChunk, chunkUpdater);
                }
            }

            // Check with next chunk if the current chunk is meant to be scoped there
            if ((null != nextChunk) && ((ISignalingPagedChunk.LoadMoreOption.NEXT == option) || (ISignalingPagedChunk.LoadMoreOption.INIT == option)))
            {
                String nextSortValue = nextChunk.getElements().getFirst().getSortValue();
                String currSortValue = thisChunk.getElements().getLast().getSortValue();
                // Mirror test: the next chunk starts at or before thisChunk's last value, e.g.
                // thisChunk ends "m" and next starts "k".
                if ((null != nextSortValue) && (nextSortValue.compareTo(currSortValue) <= 0))
                {
                    mergeNextChunkIntoPreviousChunk((PagedChunk)nextChunk, (PagedChunk)thisChunk, chunkUpdater);
                }
            }
        }
    }

    @Override
    public void handleUpdate(PagedChunkUpdater chunkUpdater)
    {
        // Does nothing if the chunk is already listed.
        if (ISignalingPagedChunk.LoadMoreOption.INIT == chunkUpdater.loadOption)
        {
            addChunkSorted(chunkUpdater.thisChunk);
        }

        if (null != chunkUpdater.prevChunkMerged)
        {
            // The merged signal goes out before removeChunk's removed signal, while the absorbed
            // chunk is still listed.
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", chunkUpdater.prevChunkMerged, chunkUpdater.thisChunk, this));
            removeChunk(chunkUpdater.prevChunkMerged);
            // An unpersist failure is only logged. The chunk is gone from memory but may remain in
            // the database.
            try
            {
                ((PagedChunk)chunkUpdater.prevChunkMerged).unpersist();
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", chunkUpdater.prevChunkMerged.getId());
            }
        }

        if (null != chunkUpdater.nextChunkMerged)
        {
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge", chunkUpdater.nextChunkMerged, chunkUpdater.thisChunk, this));
            removeChunk(chunkUpdater.nextChunkMerged);
            try
            {
                ((PagedChunk)chunkUpdater.nextChunkMerged).unpersist();
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", chunkUpdater.nextChunkMerged.getId());
            }
        }
    }

    /**
     * Merge / stitch the local previous chunk into the local next chunk and sets dummy page values on local previous chunk.
     *
     * @param previousChunk - local previous chunk
     * @param nextChunk - local next chunk
     * @param status - the status to update with what has been merged
     */
    private void mergePreviousChunkIntoNextChunk(PagedChunk previousChunk, PagedChunk nextChunk, PagedChunkUpdater status)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s", previousChunk, nextChunk);

        // Ensure that the two chunks are safe to merge by checking for common elements just to be safe
        synchronized (_chunksLock)
        {
            // The stitch point is the first element of nextChunk whose sort value equals
            // previousChunk's last sort value. With duplicate sort values, the first match wins.
            boolean stitchElementFound = false;

            // Ensure the previous chunk has a stitch element to match up with the next chunk
            String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();
            LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
            ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();
            while (nextElementsIt.hasNext())
            {
                CollectionElement element = nextElementsIt.next();
                if (element.getSortValue().compareTo(sortValueToMatch) == 0)
                {
                    stitchElementFound = true;
                    break;
                }
            }

            // Without a stitch element nothing changes and status.prevChunkMerged stays unset, so
            // handleUpdate keeps both chunks.
            if (!stitchElementFound)
            {
                // Chunks are not safe to merge, abort
                return;
            }

            // Remove any elements overlapping between the two chunks on the next chunk
            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            // The iterator sits just after the stitch element, so walking back removes it and
            // everything before it. Example: previous [a,b,c] and next [b,c,d,e]. The stitch is c;
            // c and b are removed, leaving next as [d,e].
            while (nextElementsIt.hasPrevious())
            {
                CollectionElement element = nextElementsIt.previous();
                overlappedElementList.add(element);
                nextElementsIt.remove();
            }
            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

            // Add all elements from previous chunk to next chunk
            LinkedList<CollectionElement> previousElementList = previousChunk.getElements();
            // Descending iteration with addFirst keeps previous's order. Prepending [a,b,c] to
            // [d,e] gives [a,b,c,d,e].
            Iterator<CollectionElement> prevElementsIt = previousElementList.descendingIterator();
            while (prevElementsIt.hasNext())
            {
                CollectionElement element = prevElementsIt.next();
                nextElementList.addFirst(element);
            }

            // Update all element's chunk id on the nextChunk and renormalize indices to reflect merge (quick approach, no need to worry about holes)
            int index = 0;
            // Indices restart at 0, so the example gets 0..4. The moved elements take nextChunk's
            // id. previousChunk's own list is not cleared and still holds them.
            Iterator<CollectionElement> nextElementsIt2 = nextElementList.iterator();
            while (nextElementsIt2.hasNext())
            {
                CollectionElement element = nextElementsIt2.next();
                element.setChunkId(nextChunk.getId());
                element.setIndex(index);
                index++;
            }

            nextChunk.updateViewableElementsList();

            // Carry over the previous chunk's navigation info so nextChunk can use it
            nextChunk.setPrevPage(previousChunk.getPrevPage());
            // Insert dummy prev/next page data on local previous chunk
            // Navigation information on this chunk should be considered deprecated - use the very next chunk in this collection to navigate
            previousChunk.setPrevPage("deprecated");
            previousChunk.setNextPage("deprecated");

            // Persist these changes to the database
            _databaseUtils.persistCollectionElementsInBatch(nextElementList);
        }
        // Set only when the merge happened. The early return above leaves it unchanged.
        status.prevChunkMerged = previousChunk;
    }

    /**
     * Merge / stitch the local next chunk into the local previous chunk and sets dummy page values on local next chunk.
     *
     * @param nextChunk - local next chunk
     * @param previousChunk - local previous chunk
     * @param status - the status to update with what has been merged
     */
    private void mergeNextChunkIntoPreviousChunk(PagedChunk nextChunk, PagedChunk previousChunk, PagedChunkUpdater status)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk, previousChunk);

        // Ensure that the two chunks are safe to merge by checking for common elements just to be safe
        synchronized (_chunksLock)
        {
            // The stitch point is the first element of previousChunk whose sort value equals
            // nextChunk's first sort value.
            boolean stitchElementFound = false;

            // Ensure the next chunk has a stitch element to match up with the previous chunk
            String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();
            LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
            ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();
            while (prevElementsIt.hasNext())
            {
                CollectionElement element = prevElementsIt.next();
                if (element.getSortValue().compareTo(sortValueToMatch) == 0)
                {
                    stitchElementFound = true;
                    break;
                }
            }

            if (!stitchElementFound)
            {
                // Chunks are not safe to merge, abort
                return;
            }

            // Remove any elements overlapping between the two chunks on the previous chunk
            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            // Steps back over the matched element so the loop removes it and everything after it.
            // Example: previous [a,b,c,d] and next [c,d,e]. The stitch is c, previous becomes
            // [a,b], then [a,b,c,d,e] after the append.
            prevElementsIt.previous();
            while (prevElementsIt.hasNext())
            {
                CollectionElement element = prevElementsIt.next();
                overlappedElementList.add(element);
                prevElementsIt.remove();
            }
            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

            // Add all elements from next chunk to previous chunk
            LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
            Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();
            while (nextElementsIt.hasNext())
            {
                CollectionElement element = nextElementsIt.next();
                prevElementList.addLast(element);
            }

            // Update all elements chunk id and index on the prevChunk
            int index = 0;
            // Renumbers 0..n-1 and sets previousChunk's id. nextChunk's list still holds the moved
            // elements.
            Iterator<CollectionElement> prevElementsIt2 = prevElementList.iterator();
            while (prevElementsIt2.hasNext())
            {
                CollectionElement element = prevElementsIt2.next();
                element.setChunkId(previousChunk.getId());
                element.setIndex(index);
                index++;
            }

            previousChunk.updateViewableElementsList();

            // Carry over the next chunk's navigation info so previousChunk can use it
            previousChunk.setNextPage(nextChunk.getNextPage());
            // Insert dummy prev/next page data on local next chunk
            // Navigation information on this chunk should be considered deprecated - use the very previous chunk (not necessarily local prevChunk) in this collection to navigate
            nextChunk.setPrevPage("deprecated");
            nextChunk.setNextPage("deprecated");

            // Persist these changes to the database
            _databaseUtils.persistCollectionElementsInBatch(prevElementList);
        }
        // Set only when the merge happened, as in the mirror method.
        status.nextChunkMerged = nextChunk;
    }

    /**
     * Removes a chunk from the internal collection of chunks and dispatches the signal.
     */
    private void removeChunk(ISignalingPagedChunk chunk)
    {
        synchronized (_chunksLock)
        {
            _chunks.remove(chunk);
        }
        // Dispatched outside the lock, and also when the chunk was not in the list.
        _chunkRemovedSignal.dispatch(chunk);
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal()
    {
        return _chunkMergedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal()
    {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal()
    {
        return _chunkRemovedSignal;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The version long goes first and readObject only skips it, so the two methods must stay
        // in step. Only the collection id follows. The cached collection, the chunk list and the
        // injected services are not written.
        out.writeLong(CollectionChunks.serialVersionUID);
        // Serialize only the collection id
        out.writeObject(_collectionId);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The value is read and discarded; no version check is made.
        in.readLong();
        _collectionId = (String)in.readObject();
    }

    /**
     * Deserialization runs no initializer, so the instance read holds only the id: it stands for
     * the chunk list of the collection with that id.
     */
    private Object readResolve()
    {
        return getCollection().getChunks();
    }

    /**
     * Internal method adding a new chunk to the _chunks list based on the chunk sort value
     */
    private void addChunkSorted(ISignalingPagedChunk newChunk)
    {
        // Goes through getChunksInternal(), so the first add also triggers the one-time database
        // load.
        addChunkSorted(newChunk, getChunksInternal());
    }

    /**
     * Internal method adding a new chunk to the chunks list based on the chunk sort value
     */
    private void addChunkSorted(ISignalingPagedChunk newChunk, final LinkedList<ISignalingPagedChunk> chunks)
    {
        // Attempt to insert into the correct order and avoid duplicates
        synchronized (_chunksLock)
        {
            // Check if already added
            if (chunks.contains(newChunk))
            {
                // Chunk already contained in this collection
                return;
            }

            // Duplicates are found by contains(), i.e. equals() on the chunk. That case returns
            // above without any signal.
            if (chunks.isEmpty())
            {
                DpsLog.d(DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", newChunk);
                chunks.add(newChunk);
            }
            else
            {
                int i = 0;
                boolean added = false;
                LinkedList<CollectionElement> newChunkElements = newChunk.getElements();
                // A chunk with no elements skips the scan, so i stays 0 and it goes to the front
                // of the list.
                if (!newChunkElements.isEmpty())
                {
                    String newSortValue= newChunkElements.getFirst().getSortValue();

                    //We find the first insert position
                    Iterator<ISignalingPagedChunk> it = chunks.iterator();
                    while (it.hasNext())
                    {
                        ISignalingPagedChunk chunk = it.next();
                        LinkedList<CollectionElement> elements = chunk.getElements();
                        // Chunks with no elements are passed over without advancing i.
                        if(!elements.isEmpty())
                        {
                            String currentSortValue = chunk.getElements().getFirst().getSortValue();
                            // Lexicographic String order: "10" sorts before "9".
                            int val = currentSortValue.compareTo(newSortValue);
                            if (val > 0)
                            {
                                // Positive, meaning the chunk we're comparing against sorts after the new chunk, add chunk at this index
                                // And we found our insert position
                                DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", i, newChunk);
                                // Inserts before the first chunk whose first value sorts after the
                                // new one. Example: first values "a", "c", "e" and a new chunk
                                // starting "d". "a" and "c" advance i to 2, "e" sorts after "d",
                                // so the chunk lands at index 2.
                                chunks.add(i, newChunk);
                                added = true;
                                break;
                            }
                            else if (val < 0)
                            {
                                // Negative, meaning move to the next chunk
                                i++;
                            }
                            else
                            {
                                // An equal first value with an equal element count is treated as
                                // the same chunk and is not inserted. An equal value with a
                                // different count does not advance i. So a new "c" among "a", "c",
                                // "e" is placed at index 1, before the existing "c".
                                if (newChunk.getElements().size() == chunk.getElements().size())
                                {
                                    DpsLog.w(DpsLogCategory.CHUNKS, "Chunk is already added. %s", newChunk);
                                    added = true;
                                    break;
                                }
                                else
                                {
                                    // The chunks are different but still have the same sort value. Keep looking.
                                }
                            }
                        }
                    }
                }

                // Not added
                if (!added)
                {
                    DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", newChunk);
                    // Here i is the number of non-empty chunks that sorted before the new one.
                    // That is the end of the list when no chunk is empty.
                    chunks.add(i, newChunk);
                }
            }
        }

        // Also reached when the equal-value check declined the insert; only the contains() case
        // returns before this dispatch. When called from inside a synchronized (_chunksLock)
        // block, listeners run with that lock held.
        _chunkAddedSignal.dispatch(newChunk);
    }

    /**
     * Searched a chunk containing the target. If a chunk contains the target element than its returned.
     * If not, then null is returned and the caller will handle the scenario appropriately.
     *
     * @param target - the load target to start from
     * @return chunk which contains the target element if found, null otherwise
     */
    private ISignalingPagedChunk findChunk(LoadAt.Target target)
    {
        ISignalingPagedChunk chunk = null;
        synchronized (_chunksLock)
        {
            // The first match wins. ARTICLE targets match only Article content and VIEW targets
            // only Collection content, by exact name. Other target types never match.
            Iterator<ISignalingPagedChunk> it = getChunksInternal().iterator();
            chunkSearch:while (it.hasNext())
            {
                chunk = it.next();
                LinkedList<CollectionElement> list = chunk.getElements();
                Iterator<CollectionElement> itr = list.iterator();
                while (itr.hasNext())
                {
                    CollectionElement element = itr.next();
                    ContentElement<?> content = element.getContentElement();
                    if (((target.type == LoadAt.TargetType.ARTICLE && content instanceof Article) ||
                        (target.type == LoadAt.TargetType.VIEW && content instanceof Collection)) &&
                        (content.getName() != null && content.getName().equals(target.name)))
                    {
                        break chunkSearch;
                    }
                }
                // Cleared so a fully scanned chunk without a match is not returned.
                chunk = null;
            }
        }
        return chunk;
    }


    /**
     * Performs a FindElement request for the target element.
     *
     * @param elementPath - the FindElement path of the element to search for
     * @param parentCollection - the collection the element is searched in
     * @return the elements descriptor parsed from the response
     */
    private ElementsDescriptor findElement(String elementPath, Collection parentCollection) throws Throwable
    {
        EntitlementHelper.TokenResponse tokenResponse = null;
        try
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", elementPath);
            String requestUrl = _settingsService.createDeliveryUrl(elementPath);
            // The entitlement helper returns the response together with the URL actually
            // requested, which the exceptions below report.
            tokenResponse = _entitlementHelper.performMetadataHttpRequest(requestUrl, parentCollection, VersionedEntityMimeTypes.VIEW_ELEMENTS);

            ElementsDescriptor elementsDesc;
            ResponseBody responseBody = tokenResponse.response.body();
            try
            {
                // 404 maps to NOT_FOUND and any other non-2xx status to BAD_RESPONSE. The finally
                // block closes the body whichever way this block exits.
                if (!tokenResponse.response.isSuccessful())
                {
                    if (tokenResponse.response.code() == 404)
                    {
                        throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), tokenResponse.requestUrl, tokenResponse.response.code());
                    }
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), tokenResponse.requestUrl, tokenResponse.response.code());
                }
                elementsDesc = _entityParser.parseElements(responseBody.byteStream());
            }
            finally
            {
                if (responseBody != null)
                {
                    responseBody.close();
                }
            }
            return elementsDesc;
        }
        catch (IOException e)
        {
            throw _exceptionUtils.convertIOException(e);
        }
        catch (EntityDeliveryServiceParserException e)
        {
            // -1 is passed as the status because the HTTP call succeeded and only parsing failed.
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, tokenResponse.requestUrl, -1);
        }
    }

    /**
     * Performs a GetEntity to retrieve the content of the requested target. If successfully executed,
     * the parsed content descriptor will be returned. Otherwise, an exception will be thrown
     *
     * @param entityPath the GetEntity path of the requested entity.
     * @param entityTarget the target entity to load.
     * @return the content descriptor of the requested entity.
     */
    private ContentDescriptor getEntity(String entityPath, LoadAtTarget entityTarget) throws Throwable
    {
        ContentDescriptor contentDesc = null;
        Request request = null;
        // Get article product ids.
        List<String> productIds = new ArrayList<String>();
        try
        {
            if (entityTarget.target instanceof LoadAt.ArticleTarget)
            {
                // Only article targets get product ids. Other targets pass an empty list to
                // addGetEntityHeaders.
                productIds = _entitlementHelper.getArticleProductIds(entityTarget.target.name);
            }

            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", entityPath);
            Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
            requestBuilder.url(_settingsService.createDeliveryUrl(entityPath));
            _entitlementHelper.addGetEntityHeaders(requestBuilder, productIds);

            // Track the request time in order to convert the edge auth token expiration
            long requestTimestampMillis = System.currentTimeMillis();


            // Perform request
            request = requestBuilder.build();
            // requestTimestampMillis is taken before execute(). It is used with the response Date
            // header to turn the edge auth token expiration into a timestamp and duration.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();

            // Process response
            ResponseBody responseBody = response.body();
            try
            {
                // Check the response code of the request
                if (!response.isSuccessful())
                {
                    // Check if the response code is 404 and return a specific exception
                    if (response.code() == 404)
                    {
                        throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed",
                            new IOException(), (request == null  ? null : request.url().toString()), response.code());
                    }
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed",
                            new IOException(), (request == null  ? null : request.url().toString()), response.code());
                }
                // Get entity
                if (entityTarget.target instanceof LoadAt.CollectionTarget)
                {
                    // A target that is neither a collection nor an article leaves contentDesc
                    // null. That null is still passed to the conversion below and returned.
                    contentDesc = _entityParser.parseCollection(responseBody.byteStream());
                }
                else if (entityTarget.target instanceof LoadAt.ArticleTarget)
                {
                    contentDesc = _entityParser.parseArticle(responseBody.byteStream());
                    contentDesc.productIds = productIds;
                }

                // Convert the edge auth token
                _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(contentDesc, requestTimestampMillis,
                    _httpUtils.getMillisecondsFromDateHeader(response));
            }
            finally
            {
                if (responseBody != null)
                {
                    responseBody.close();
                }
            }


        }
        catch (IOException e)
        {
            throw _exceptionUtils.convertIOException(e);
        }
        catch(EntityDeliveryServiceParserException e)
        {
            // request is non-null here because parsing runs only after build().
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url().toString(), -1);
        }

        return contentDesc;
    }

    /* Creates a paged chunk from the loaded descriptor from either a findelement or
     * a getentity call.
     */
    private ISignalingPagedChunk createPagedChunk(ContentDescriptor desc)
    {
        ContentElement<?> contentElement;
        CollectionElement collectionElement;
        PagedChunk chunk = null;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

        if (desc instanceof CollectionDescriptor)
        {
            try
            {
                // A failed dependency update is logged and the chunk is still created.
                _helper.updateDependencies((CollectionDescriptor)desc, null, false, true);
            }
            catch (Exception e)
            {
                DpsLog.e(DpsLogCategory.CHUNKS, e, "Failed to update Collection dependencies.");
            }

            contentElement = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) desc);
        }
        else if (desc instanceof ArticleDescriptor)
        {
            contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor)desc);
        }
        else
        {
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid ContentDescriptor %s",
                (desc == null ? null : desc.getClass().getSimpleName()));
            // A null desc also ends here and returns null.
            return chunk;
        }

        // Create the collection element based on the name and type of descriptor
        collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, desc.sortValue, null);

        // Persist both the content element and collection element
        try
        {
            // The chunk is still built from the element when persisting fails.
            contentElement.persist();
            collectionElement.persist();
        }
        catch(Exception e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist collection element for Collection: %s", _collectionId);
        }
        collectionElementsAdded.add(collectionElement);

        // Create the chunk
        chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        // Listed and signalled before persist(), so listeners can see the chunk before it has a
        // stored id.
        addChunkSorted(chunk);
        try
        {
            chunk.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }

    private PagedChunk loadFromLocalCache(LoadAtTarget loadAtTarget) throws Throwable
    {
        ContentElement<?> contentElement = null;
        CollectionElement collectionElement;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

        // Look for a content with matching name
        if (loadAtTarget.target instanceof LoadAt.ArticleTarget)
        {
            // Takes the latest stored article or collection with that name.
            contentElement = _databaseUtils.getLatestArticleByName(loadAtTarget.target.name);
        }
        else if (loadAtTarget.target instanceof LoadAt.CollectionTarget)
        {
            contentElement = _databaseUtils.getLatestCollectionByName(loadAtTarget.target.name);
        }
        else
        {
            // Unknown target types are logged, then fail as NOT_FOUND below because contentElement
            // stays null.
            DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.loadFromLocalCache: invalid load target type %s", loadAtTarget.target);
        }
        // Error if no result was found
        if (contentElement == null)
        {
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null, -1);
        }

        // Create the collection element for the cached content
        collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, null, null);
        // Persist the collection element
        try
        {
            // This element gets a null sort value. The GetEntity path takes its sort value from
            // the descriptor.
            collectionElement.persist();
        }
        catch(Exception e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist collection element for Collection: %s", _collectionId);
        }
        collectionElementsAdded.add(collectionElement);

        // Create the chunk
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        // As in the GetEntity path, the chunk is listed and signalled before it is persisted, and
        // a persist failure is only logged.
        addChunkSorted(chunk);
        try
        {
            chunk.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }

        return chunk;

    }

}
