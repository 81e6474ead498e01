/*
 * Wraps a Collection as a view filtered by a content-visibility map. Most getters and operations
 * pass straight to the wrapped collection, while chunks are rebuilt from its chunks together with
 * the visibility map. The wrapper keeps its own local-storage, pin, download and access state: the
 * constructor copies it from FilteredCollectionData, and persist writes it back when it is marked
 * unpersisted. Setters need a valid ModificationKey, change state under the inherited write lock
 * and clear _persisted only when a value really changes. Pin and unpin work starts through
 * getOrCreate methods that reuse a running operation of the same type, and building a filtered
 * collection from this one is refused.
 */
package com.briviza.services.portfolio.model;

import android.content.Context;

import com.briviza.services.portfolio.collectionview.controller.LoadAtTarget;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EdgeAuthToken;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.RefreshEntitlementsOperation;
import com.briviza.services.portfolio.operation.RefreshOffersOperation;
import com.briviza.services.portfolio.operation.collection.CollectionLoadElementsOperation;
import com.briviza.services.portfolio.operation.collection.CollectionLoadMoreElementsOperation;
import com.briviza.services.portfolio.operation.pinning.ClearPinFlagsOperation;
import com.briviza.services.portfolio.operation.pinning.PinCollectionPagedChunksOperation;
import com.briviza.services.portfolio.operation.pinning.SetPinInProgressOperation;
import com.briviza.services.portfolio.operation.pinning.SetPinnedOperation;
import com.briviza.services.portfolio.operation.pinning.SetPinnedWithErrorOperation;
import com.briviza.services.portfolio.operation.pinning.UnpinCollectionOperation;
import com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class FilteredCollection extends Collection implements Purgeable
{
    /**
     * Bit masks stored in _downloadFlags. NOTHING is the empty word, so it is tested by equality
     * with 0 rather than by a bit test.
     */
    public enum DownloadPart
    {
        /** Download Nothing Bit */
        NOTHING(0),

        /** Download Initiated Bit */
        DOWNLOAD_INITIATED(1 << 0),

        /** Browsing Collection Bit */
        BROWSE_PAGE(1 << 1),

        /** Collection is being purged Bit */
        PURGE_IN_PROGRESS(1 << 2);

        public final int mask;

        DownloadPart(int mask)
        {
            this.mask = mask;
        }
    }

    /**
     * Bit masks for _pinState. setPinState stores exactly one of them at a time (PINNED makes the
     * word 2), and isPinStateSet compares the whole word.
     */
    public enum PinState
    {
        NONE(0),
        PIN_IN_PROGRESS(1 << 0),
        PINNED(1 << 1),
        PINNED_WITH_ERROR(1 << 2),
        PIN_IN_PROGRESS_SILENT(1 << 3);

        public final int mask;

        PinState(int mask)
        {
            this.mask = mask;
        }
    }

    /**
     * Builds the key this wrapper is identified by, from the descriptor's self href and visibility
     * hash, using NO_HASH when no visibility response came. For example, href h with hash abc
     * gives FilteredCollection::::h::::abc. isSame rebuilds the same format to compare against
     * getId.
     */
    public static String generateId(CollectionDescriptor descriptor)
    {
        StringBuilder builder = new StringBuilder("FilteredCollection::::");
        builder.append(descriptor.selfHref).append("::::");

        if (descriptor.contentVisibilityResponse == null)
        {
            builder.append("NO_HASH");
        }
        else
        {
            builder.append(descriptor.contentVisibilityResponse.hash);
        }

        return builder.toString();
    }

    /**
     * State owned by this wrapper rather than the wrapped collection. It is read under _readLock,
     * written under _writeLock, and copied to and from _filteredCollectionData by the two private
     * helpers at the end.
     */
    protected String _localStorageId;
    protected int _pinState;
    protected long _lastAccessedTime;
    protected int _downloadFlags;
    protected File _root;
    protected File _tempRoot;

    /**
     * Filled by the Dagger adapter after the object is built, so it is not yet set while the
     * constructor runs.
     */
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Persisted record that supplies this wrapper's id, visibility map and saved state; persist
     * writes the state back into it.
     */
    private final FilteredCollectionData _filteredCollectionData;
    /**
     * Held while looking for and creating pin operations, so one getOrCreate call's scan and
     * creation are not interleaved with another's.
     */
    private final Object _operationLock = new Object();
    private final Object _chunksLock = new Object();
    private Collection _unfilteredCollection = null;
    /**
     * Filtered view of the wrapped collection's chunks. It stays null until getChunks first builds
     * it and is replaced by setSideloadedCollectionElements.
     */
    private FilteredCollectionChunks _filteredChunks;

    public FilteredCollection(Collection collection, FilteredCollectionData filteredCollectionData)
    {
        _unfilteredCollection = collection;
        _filteredCollectionData = filteredCollectionData;

        // With null data only an error is logged; loadDataFromPersistedFields is skipped, so _id
        // and the state fields are not set here.
        if (_filteredCollectionData == null)
        {
            DpsLog.e(DpsLogCategory.MODEL, "FilteredCollectionData is null");
        }
        else
        {
            loadDataFromPersistedFields();
        }
    }

    /** @return The wrapped EDS Collection */
    public Collection getEdsCollection()
    {
        return this._unfilteredCollection;
    }

    /** @return The extra data for the Collection */
    public FilteredCollectionData getFilteredCollectionData()
    {
        return this._filteredCollectionData;
    }

    /**
     * @return true if the Collection's entity is visible or has no visibility entry, false otherwise
     */
    public boolean isVisible()
    {
        // True when there is no visibility map, when the entity is absent from it, or when its
        // entry is true. For example, a map of {e1=false} hides entity e1 and shows e2.
        HashMap<String, Boolean> _contentVisibilityResponse = this._filteredCollectionData.getVisibilityMap();

        return (_contentVisibilityResponse == null || !_contentVisibilityResponse.containsKey(getEntityId())
                || _contentVisibilityResponse.get(getEntityId())) ? true : false;
    }

    public String getLocalStorageId()
    {
        // These plain getters take the read lock so they see values the setters wrote under the
        // write lock.
        this._readLock.lock();
        try
        {
            return this._localStorageId;
        }
        finally
        {
            this._readLock.unlock();
        }
    }

    public File getTempRoot()
    {
        this._readLock.lock();
        try
        {
            return this._tempRoot;
        }
        finally
        {
            this._readLock.unlock();
        }
    }

    public File getRoot()
    {
        this._readLock.lock();
        try
        {
            return this._root;
        }
        finally
        {
            this._readLock.unlock();
        }
    }

    public void setLastAccessedTime(ModificationKey key, long date)
    {
        if (!this.validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        this._writeLock.lock();
        try
        {
            // Only a real change clears _persisted, so setting the same time again causes no write
            // in persist.
            if (this._lastAccessedTime != date)
            {
                this._lastAccessedTime = date;
                this._persisted.set(false);
            }
        }
        finally
        {
            this._writeLock.unlock();
        }
    }

    public long getLastAccessedTime()
    {
        this._readLock.lock();
        try
        {
            return this._lastAccessedTime;
        }
        finally
        {
            this._readLock.unlock();
        }
    }

    /**
     * Returns true only if every listed part's bit is set, but NOTHING decides at once: it returns
     * whether the whole word is 0 and ignores later parts. With flags 3 (DOWNLOAD_INITIATED plus
     * BROWSE_PAGE), isDownloaded(BROWSE_PAGE) is true, isDownloaded(PURGE_IN_PROGRESS) is false,
     * and isDownloaded(NOTHING, BROWSE_PAGE) is false.
     */
    public boolean isDownloaded(DownloadPart... downloadPart)
    {
        this._readLock.lock();
        try
        {
            // An empty call is rejected, because the loop would otherwise fall through to true.
            if (downloadPart.length == 0)
                throw new IllegalArgumentException("Must specify at least one part");

            for (DownloadPart filePart : downloadPart)
            {
                switch (filePart)
                {
                    case NOTHING:
                        if (this._downloadFlags == 0)
                            return true;
                        return false;
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        if ((this._downloadFlags & filePart.mask) == 0)
                            return false;
                        break;

                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + filePart);
                } // switch
            } // for
        } // try
        finally
        {
            this._readLock.unlock();
        }
        // If we've made it here, all of the requested parts are downloaded OK
        return true;
    } // isDownloaded(DownloadPart...)

    /**
     * Applies the parts in the given order, so the last replacing part wins: (BROWSE_PAGE,
     * DOWNLOAD_INITIATED) gives 2 and then 1. Passing no parts leaves the flags unchanged and does
     * not throw.
     */
    public void setDownloaded(ModificationKey key, DownloadPart... downloadPart)
    {
        if (!this.validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        this._writeLock.lock();
        try
        {
            // Kept so the object is marked unpersisted only when the word actually changed.
            int beforeFlags = this._downloadFlags;

            for (DownloadPart filePart : downloadPart)
            {
                switch (filePart)
                {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        // These parts replace the whole flag word: a new download or a purge
                        // drops the old progress.
                        this._downloadFlags = filePart.mask;
                        break;
                    case BROWSE_PAGE:
                        // Adds its bit, clearing a pending purge first, so DOWNLOAD_INITIATED
                        // then BROWSE_PAGE leaves 3.
                        if ((this._downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) != 0)
                            this._downloadFlags = DownloadPart.NOTHING.mask;
                        this._downloadFlags |= filePart.mask;
                        break;

                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + filePart);
                } // switch
            } // for

            if (beforeFlags != this._downloadFlags)
                this._persisted.set(false);
        }
        finally
        {
            this._writeLock.unlock();
        }
    }

    public boolean isPinStateSet(PinState state)
    {
        this._readLock.lock();
        try
        {
            // Exact match of the whole word, not a bit test. With PINNED (2) stored, only PINNED
            // returns true, and NONE is true only for 0.
            return (this._pinState == state.mask);
        }
        finally
        {
            this._readLock.unlock();
        }
    }

    /**
     * Replaces the pin word with a single state. Only when the value differs does it signal a
     * pinState change carrying the old mask, the new mask and the caller.
     */
    public void setPinState(ModificationKey key, Object caller, PinState state)
    {
        if (!this.validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        // Changes are collected under the write lock and dispatched after it is released, so
        // listeners never run while this object's write lock is held.
        List<PropertyChange<Collection>> propertyChanges = new ArrayList<>();

        this._writeLock.lock();
        try
        {
            int pinState = this._pinState;
            this._pinState = state.mask;

            if (pinState != this._pinState)
            {
                propertyChanges.add(new PropertyChange<Collection>(this, "pinState", pinState, this._pinState, caller));
                this._persisted.set(false);
            }
        }
        finally
        {
            this._writeLock.unlock();
        }

        if (!propertyChanges.isEmpty())
            _changedSignal.dispatch(propertyChanges);
    }

    /**
     * @param isPinSilent indicates whether the pinning is silent or not : true if it is and false otherwise
     * @return the unique instance of SetPinInProgressOp for this collection
     */
    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation(boolean isPinSilent)
    {
        // Returns the first SetPinInProgressOperation found among this collection's current
        // operations, and isPinSilent affects only a newly created one. The scan and the creation
        // both happen under _operationLock.
        synchronized (this._operationLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();

            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof SetPinInProgressOperation)
                    return (SetPinInProgressOperation)operation;
            }

            return _operationFactory.createSetCollectionPinInProgressOperation(this, isPinSilent);
        } // synchronized
    } // getOrCreateSetPinInProgressOperation(boolean)

    /**
     * @return the unique instance of SetPinned for this collection
     */
    public SetPinnedOperation getOrCreateSetPinnedOperation()
    {
        // Same reuse-or-create lookup as above, here for SetPinnedOperation.
        synchronized (this._operationLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();

            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof SetPinnedOperation)
                    return (SetPinnedOperation)operation;
            }

            return _operationFactory.createSetCollectionPinnedOperation(this);
        } // synchronized
    }

    /**
     * @return the unique instance of SetPinnedWithError for this collection
     */
    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation()
    {
        synchronized (this._operationLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();

            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof SetPinnedWithErrorOperation)
                    return (SetPinnedWithErrorOperation)operation;
            }

            return _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
        } // synchronized
    }

    /**
     * @return the unique instance of ClearPinFlags for this collection
     */
    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation()
    {
        synchronized (this._operationLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();

            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof ClearPinFlagsOperation)
                    return (ClearPinFlagsOperation)operation;
            }

            return _operationFactory.createClearPinFlagsOperation(this);
        } // synchronized
    }

    /**
     * Same reuse-or-create lookup, here for the operation that pins the collection's paged chunks.
     */
    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation()
    {
        synchronized (this._operationLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();

            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof PinCollectionPagedChunksOperation)
                    return (PinCollectionPagedChunksOperation)operation;
            }

            return _operationFactory.createPinCollectionPagedChunksOperation(this);
        } // synchronized
    } // getOrCreatePinPagedChunksOperation()

    /**
     * Same reuse-or-create lookup for unpinning: any UnpinCollectionOperation already in the
     * current operations is returned instead of a new one.
     */
    public UnpinCollectionOperation getOrCreateUnpinOperation()
    {
        synchronized (this._operationLock)
        {
            Map<String, Operation<?>> operations = getCurrentOperations();

            for (Operation<?> operation : operations.values())
            {
                if (operation instanceof UnpinCollectionOperation)
                    return (UnpinCollectionOperation)operation;
            }

            return _operationFactory.createUnpinCollectionOperation(this);
        }
    }

    // Forwards to the unfiltered collection

    public String getId()
    {
        // Unlike the forwarding getters around it, id and type belong to the wrapper. _id is
        // loaded from FilteredCollectionData, and the type string is the same prefix generateId
        // puts in front of the key.
        return _id;
    }

    public String getType()
    {
        return "FilteredCollection";
    }

    public String getSelfHref()
    {
        return this._unfilteredCollection.getSelfHref();
    }

    public String getEntityId()
    {
        return this._unfilteredCollection.getEntityId();
    }

    public String getLatestVersionHref()
    {
        return this._unfilteredCollection.getLatestVersionHref();
    }

    public String getName()
    {
        return this._unfilteredCollection.getName();
    }

    public String getVersion()
    {
        return this._unfilteredCollection.getVersion();
    }

    public Date getPublished()
    {
        return this._unfilteredCollection.getPublished();
    }

    public Date getCreated()
    {
        return this._unfilteredCollection.getCreated();
    }

    public Date getModified()
    {
        return this._unfilteredCollection.getModified();
    }

    public void setEdgeAuthToken(EdgeAuthToken authToken)
    {
        this._unfilteredCollection.setEdgeAuthToken(authToken);
    }

    public EdgeAuthToken getEdgeAuthToken()
    {
        return this._unfilteredCollection.getEdgeAuthToken();
    }

    public Boolean isShell()
    {
        return this._unfilteredCollection.isShell();
    }

    public boolean isSideloaded()
    {
        return this._unfilteredCollection.isSideloaded();
    }

    public UnversionedReference<Publication> getPublication()
    {
        return this._unfilteredCollection.getPublication();
    }

    public void persist() throws SQLException
    {
        // Search collections are skipped entirely; neither the wrapped collection nor this
        // wrapper's data is written.
        if (this._unfilteredCollection.isSearch())
            return; // don't persist search collections

        // The wrapped collection is persisted on every call, while this wrapper's own state
        // follows only when it is marked unpersisted.
        this._unfilteredCollection.persist();

        // compareAndSet checks and clears the dirty mark in one step, so of two concurrent callers
        // only one copies the fields into the data record and persists it.
        if (this._persisted.compareAndSet(false, true))
        {
            this.saveDataToPersistedFields();
            this._filteredCollectionData.persist();
        }
    }

    /**
     * Delegates to isSame, so a similar descriptor must produce exactly this wrapper's id.
     */
    public boolean isSimilar(EntityDescriptor descriptor)
    {
        return isSame(descriptor);
    }

    /**
     * Casts to CollectionDescriptor, so any other descriptor type throws ClassCastException. It
     * builds the id the way generateId does, but chooses the hash by isFilterable, and compares
     * the result with getId.
     */
    public boolean isSame(EntityDescriptor descriptor)
    {
        CollectionDescriptor cDescriptor = (CollectionDescriptor)descriptor;

        String descriptorId = this.getType() + "::::" + cDescriptor.selfHref + "::::"
                + (cDescriptor.isFilterable() ? cDescriptor.contentVisibilityResponse.hash : "NO_HASH");

        return this.getId().equals(descriptorId);
    }

    @Override
    public String getTitle()
    {
        return this._unfilteredCollection.getTitle();
    }

    @Override
    public String getShortTitle()
    {
        return this._unfilteredCollection.getShortTitle();
    }

    @Override
    public String getAbstract()
    {
        return this._unfilteredCollection.getAbstract();
    }

    @Override
    public String getShortAbstract()
    {
        return this._unfilteredCollection.getShortAbstract();
    }

    @Override
    public String getCategory()
    {
        return this._unfilteredCollection.getCategory();
    }

    @Override
    public String getDepartment()
    {
        return this._unfilteredCollection.getDepartment();
    }

    @Override
    public String getAuthor()
    {
        return this._unfilteredCollection.getAuthor();
    }

    @Override
    public String getAuthorUrl()
    {
        return this._unfilteredCollection.getAuthorUrl();
    }

    @Override
    public boolean isAd()
    {
        return this._unfilteredCollection.isAd();
    }

    @Override
    public DynamicSizedImageHref getDynamicThumbnailHref()
    {
        return this._unfilteredCollection.getDynamicThumbnailHref();
    }

    @Override
    public String getSocialSharingUrl()
    {
        return this._unfilteredCollection.getSocialSharingUrl();
    }

    @Override
    public List<String> getProductIds()
    {
        return this._unfilteredCollection.getProductIds();
    }

    @Override
    public boolean isEntitled()
    {
        return this._unfilteredCollection.isEntitled();
    }

    @Override
    public boolean isEntitled(boolean isPersistedTest)
    {
        return this._unfilteredCollection.isEntitled(isPersistedTest);
    }

    @Override
    public boolean hasEntitlement()
    {
        return this._unfilteredCollection.hasEntitlement();
    }

    @Override
    public RefreshEntitlementsOperation refreshEntitlements()
    {
        return this._unfilteredCollection.refreshEntitlements();
    }

    @Override
    public RefreshOffersOperation refreshOffers()
    {
        return this._unfilteredCollection.refreshOffers();
    }

    @Override
    public boolean isSearch()
    {
        return this._unfilteredCollection.isSearch();
    }

    @Override
    public String getSearchKeyword()
    {
        return this._unfilteredCollection.getSearchKeyword();
    }

    @Override
    public List<String> getKeywords()
    {
        return this._unfilteredCollection.getKeywords();
    }

    @Override
    public EntityRefreshOperation refresh()
    {
        return this._unfilteredCollection.refresh();
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object creator, EntityDescriptor descriptor,
            boolean suppressSignal)
    {
        // The wrapped collection applies the update. The wrapper then announces the same changes
        // on its own signal so listeners of the filtered view are told too, unless the signal is
        // suppressed or nothing changed.
        List<PropertyChange<Collection>> propertyChangeList = this._unfilteredCollection.updateWith(key, creator,
                descriptor, suppressSignal);

        if (!propertyChangeList.isEmpty() && !suppressSignal)
            _changedSignal.dispatch(propertyChangeList);

        return propertyChangeList;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException
    {
        return this._unfilteredCollection.jsonToDescriptor(jsonStream);
    }

    @Override
    public void postConstruct()
    {
        this._hasPostConstructed = true;
        // This wrapper's change signal is created here; setPinState and updateWith dispatch on it.
        this._changedSignal = this._signalFactory.createSignal();

        // Add the current object to the cache just before creating the onElementAddedSignal so that
        // its child PagedChunk can see it when its operations are resumed.
        try
        {
            ModelObjectCache objectCache = (ModelObjectCache)getDao().getObjectCache();
            objectCache.silentPut(FilteredCollection.class, this.getId(), this);
        }
        catch (SQLException e)
        {
            // A cache failure is only logged, and the element-added signal is still created below.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        createElementAddedSignal();
    }

    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option)
    {
        return this._unfilteredCollection.loadMoreElements(elements, option);
    }

    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget loadAtTarget)
    {
        // The wrapped collection does the loading and receives this wrapper as its collection
        // argument.
        return this._unfilteredCollection.loadAtAsync(this, loadAtTarget);
    }

    public void loadAtSync(LoadAtTarget target) throws Throwable
    {
        // Goes through getChunks, so the filtered chunks are built on first use before the load.
        getChunks().loadAt(target);
    }

    public void setSideloadedCollectionElements(List<CollectionElement> elements)
    {
        this._unfilteredCollection.setSideloadedCollectionElements(elements);

        // Rebuilds the filtered chunks from the wrapped collection's new chunks and the visibility
        // map, so the next getChunks returns a view of the sideloaded elements.
        this._filteredChunks = this._entityFactory.createFilteredCollectionChunks(
                (CollectionChunks)this._unfilteredCollection.getChunks(), this._filteredCollectionData.getVisibilityMap(), this._signalFactory);
    }

    public IChunkList getChunks()
    {
        this._readLock.lock();
        try
        {
            // Built lazily from the unfiltered chunks and the visibility map, then reused until
            // setSideloadedCollectionElements replaces it. Callers may already hold the read lock,
            // which cannot be upgraded, so _chunksLock keeps two readers from each building one.
            synchronized (this._chunksLock)
            {
                if (this._filteredChunks == null)
                    this._filteredChunks = this._entityFactory.createFilteredCollectionChunks(
                            (CollectionChunks)this._unfilteredCollection.getChunks(), this._filteredCollectionData.getVisibilityMap(),
                            this._signalFactory);
            }
        }
        finally
        {
            this._readLock.unlock();
        }

        return this._filteredChunks;
    }

    @Override
    public OpenTo getOpenTo()
    {
        return this._unfilteredCollection.getOpenTo();
    }

    @Override
    public boolean isPinnable()
    {
        return this._unfilteredCollection.isPinnable();
    }

    @Override
    public boolean isHorizontalNavigationEnabled()
    {
        return this._unfilteredCollection.isHorizontalNavigationEnabled();
    }

    @Override
    public ReadingPosition getReadingPosition()
    {
        return this._unfilteredCollection.getReadingPosition();
    }

    @Override
    public String getFindElementHref()
    {
        return this._unfilteredCollection.getFindElementHref();
    }

    @Override
    public DynamicSizedImageHref getDynamicBackgroundHref()
    {
        return this._unfilteredCollection.getDynamicBackgroundHref();
    }

    @Override
    public String getBackgroundHref()
    {
        return this._unfilteredCollection.getBackgroundHref();
    }

    @Override
    public Layout getLayout()
    {
        return this._unfilteredCollection.getLayout();
    }

    @Override
    public boolean isDistilled(Context context)
    {
        return this._unfilteredCollection.isDistilled(context);
    }

    @Override
    public HashMap<String, String> getRestrictedContentMetadataMap()
    {
        return this._unfilteredCollection.getRestrictedContentMetadataMap();
    }

    @Override
    public int incrementViewCount()
    {
        return this._unfilteredCollection.incrementViewCount();
    }

    @Override
    public boolean hasFilteredCollection(String hash)
    {
        return this._unfilteredCollection.hasFilteredCollection(hash);
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(String hash)
    {
        // Nesting is refused: each of these overloads logs an error and returns null, so callers
        // must be ready for null.
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor descriptor)
    {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData filteredElementData)
    {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    /**
     * Copies the six state fields into the data record; the id is not written back.
     */
    private void saveDataToPersistedFields()
    {
        this._filteredCollectionData.setLocalStorageId(this._localStorageId);
        this._filteredCollectionData.setLastAccessedTime(this._lastAccessedTime);
        this._filteredCollectionData.setPinState(this._pinState);
        this._filteredCollectionData.setRoot(this._root);
        this._filteredCollectionData.setTempRoot(this._tempRoot);
        this._filteredCollectionData.setDownloadFlags(this._downloadFlags);
    }

    private void loadDataFromPersistedFields()
    {
        // Reverse of saveDataToPersistedFields, plus _id, which is loaded here but never saved.
        this._id = this._filteredCollectionData.getCollectionId();
        this._localStorageId = this._filteredCollectionData.getLocalStorageId();
        this._lastAccessedTime = this._filteredCollectionData.getLastAccessedTime();
        this._pinState = this._filteredCollectionData.getPinState();
        this._root = this._filteredCollectionData.getRoot();
        this._tempRoot = this._filteredCollectionData.getTempRoot();
        this._downloadFlags = this._filteredCollectionData.getDownloadFlags();
    }
}
