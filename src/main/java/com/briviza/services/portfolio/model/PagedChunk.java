/*
 * Holds one page of a collection's elements together with the prev/next links used to fetch
 * neighbouring pages, stored as a database row with its elements loaded lazily. init or loadMore
 * passes an ElementsDescriptor to consumeDescriptor. That method turns descriptors into indexed
 * CollectionElements at the front or back, persists them, updates the page links, asks the parent
 * chunk list to merge overlaps and records what was added. handleUpdate then forwards the result
 * to the parent and signals listeners. Elements are guarded by _elementsLock, page links by a
 * read/write lock, and the _persisted/_unpersisted flags decide whether persist or unpersist touch
 * the database.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.LayoutCardTemplate;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.model.vo.BannerDescriptor;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.ContentDescriptor;
import com.briviza.services.portfolio.model.vo.DynamicBannerDescriptor;
import com.briviza.services.portfolio.model.vo.ElementsDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationOwnerDelegate;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ExceptionUtils;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement>
{
    @Inject static PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;
    /**
     * Shared by all chunks and created on the first getDao() call.
     */
    static Dao<PagedChunk, String> _dao = null;
    /**
     * Held around every DAO write or delete in persist() and unpersist(), so database changes to
     * chunks happen one at a time across instances.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    @Inject DatabaseUtils _databaseUtils;
    @Inject EntitlementHelper _entitlementHelper;
    @Inject EntitlementService _entitlementService;
    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject ExceptionUtils _exceptionUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    
    @DatabaseField(generatedId = true, columnName = "id") protected int _id;
    
    /**
     * Relative links that loadMore turns into delivery URLs; null means there is nothing more to
     * load in that direction.
     */
    @DatabaseField(columnName = "prevPage") private String _prevPage;
    @DatabaseField(columnName = "nextPage") private String _nextPage;
    /**
     * Integer.MAX_VALUE when the descriptor given to init did not report a total count.
     */
    @DatabaseField(columnName = "totalSize") private int _totalSize;
    @DatabaseField(columnName = "pageSize") private int _pageSize;

    /**
     * Guards _id and the two page links; the element lists use _elementsLock instead.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    
    private final Object _elementsLock = new Object();
    private boolean _hasPostConstructed = false;
    /**
     * _persisted true means the row matches memory, so setters and init clear it; _unpersisted
     * true stops persist() from ever writing again.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    
    /**
     * Once true it is never reset, so isComplete keeps answering true.
     */
    private boolean _isComplete = false;
    private final LinkedList<CollectionElement> _elements = new LinkedList<CollectionElement>();
    /**
     * False only for chunks built by the no-argument constructor, which lets the first
     * getElements() read their rows from the database.
     */
    private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);
    /**
     * This initializer reads the static _signalFactory, so static injection has to be done before
     * any chunk is created.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();
    
    private final LinkedList<CollectionElement> _viewableElements = new LinkedList<CollectionElement>();
    /**
     * Set on the first getViewableElements() call; later refreshes come only through
     * updateViewableElementsList.
     */
    private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);
    
    //operation delegate
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    
    // parent reference
    private IChunkList _chunks;
    
    /**
     * Foreign key to the owning collection; getElements also uses it to select this chunk's
     * element rows.
     */
    @DatabaseField(columnName = "collectionId", foreign = true) private Collection _collection;

    /**
     * Returns the cached DAO after the first call creates it through the persistence manager.
     */
    public static Dao<PagedChunk, String> getDao() throws SQLException
    {
        if (_dao == null)
            _dao = _persistenceManager.createDao(PagedChunk.class);
        return _dao;
    }
    
    // Required for DB framework
    public PagedChunk()
    {
        // A row just loaded by the ORM already matches the database, so no write is needed until
        // something changes; elements stay unloaded until getElements runs.
        _persisted.set(true);
    }
    
    public PagedChunk(CollectionChunks chunks, boolean persisted)
    {
        // With persisted false, _unpersisted is set and persist() never writes this chunk; the
        // element list starts empty and counts as loaded, so no query is made.
        _chunks = chunks;
        _collection = chunks.getCollection();
        _unpersisted.set(!persisted);
        _hasLoadedElements.set(true);
    }
    
    /**
     * Uses the INIT option, so both links are taken from the descriptor and handleUpdate sends no
     * elements-added signal.
     */
    public void init(ElementsDescriptor elementsDesc)
    {
        PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, LoadMoreOption.INIT);
        handleUpdate(chunkUpdater);
        
        if (elementsDesc.totalNumberOfItems != null)
            _totalSize = elementsDesc.totalNumberOfItems;
        else
            _totalSize = Integer.MAX_VALUE;
        
        // Counts every descriptor in the response, including those consumeDescriptor dropped for a
        // missing card template.
        _pageSize = elementsDesc.elements.size();
        
        // Marks the chunk changed so the next persist() writes it.
        _persisted.set(false);
    }
    
    /**
     * Replaces the elements outright and sets total and page size to the list length, e.g. 12
     * elements gives totalSize 12 and pageSize 12; links are left as they are and no signal is
     * sent.
     */
    public void init(List<CollectionElement> elements)
    {
        synchronized (_elementsLock) 
        {
            _hasLoadedElements.set(true);
            _elements.clear();
            _elements.addAll(elements);
        }
        _totalSize = _elements.size();
        _pageSize = _totalSize;
        
        _persisted.set(false);
    }
    
    @Override
    public int getId()
    {
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    @Override
    public String getPrevPage()
    {
        _readLock.lock();
        try
        {
            return _prevPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public void setPrevPage(String prevPage)
    {
        _writeLock.lock();
        try
        {
            _prevPage = prevPage;
            // Any link change marks the chunk changed so the next persist() writes it.
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    @Override
    public String getNextPage()
    {
        _readLock.lock();
        try
        {
            return _nextPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public void setNextPage(String nextPage)
    {
        _writeLock.lock();
        try
        {
            _nextPage = nextPage;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    @Override
    public void postConstruct()
    {
        // Chunks loaded from the database have no parent list yet, so it is taken from their
        // collection here.
        _hasPostConstructed = true;
        
        if (_chunks == null && _collection != null)
        {
            _chunks = _collection.getChunks();
        }
    }

    // check for whether the next call to postConstruct() will have any effect.
    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }
    
    @Override
    public void persist() throws SQLException
    {
        // Chunks with no collection or belonging to a search collection are never written or
        // deleted.
        if (_collection != null && !_collection.isSearch())
        {
            _readLock.lock();
            try
            {
                // getAndSet lets only one caller write a given change; if the write fails the flag
                // is cleared so a later call tries again.
                if (!_persisted.getAndSet(true) && !_unpersisted.get())
                    synchronized (DATABASE_LOCK)
                    {
                        try
                        {
                            getDao().createOrUpdate(this);
                        }
                        catch (SQLException e)
                        {
                            _persisted.set(false);
                            throw e;
                        }
                    }
            }
            finally
            {
                _readLock.unlock();
            }
        }
    }

    public void unpersist() throws SQLException
    {
        if (_collection != null && !_collection.isSearch())
        {
            _writeLock.lock();
            try
            {
                // The delete runs at most once; afterwards both flags are true, so persist() does
                // nothing for this chunk. If the delete throws, _unpersisted is already true and
                // later calls skip it.
                if (!_unpersisted.getAndSet(true))
                {
                    synchronized (DATABASE_LOCK)
                    {
                        getDao().delete(this);
                    }
                    _persisted.set(true);
                }
            }
            finally
            {
                _writeLock.unlock();
            }
        }
    }

    @Override
    public LinkedList<CollectionElement> getElements() 
    {
        synchronized (_elementsLock) 
        {
            // The first call loads rows matching this collection and chunk id in ascending index
            // order; later calls return the cached list. A failed query is only logged, the list
            // keeps its contents and the flag stays set, so it is not retried.
            if (!_hasLoadedElements.getAndSet(true))
            {
                synchronized (CollectionElement.DATABASE_LOCK)
                {
                    try
                    {
                        List<CollectionElement> elements = CollectionElement.getDao().queryBuilder()
                                .orderBy("index", true)
                                .where()
                                    .eq("collectionId", _collection)
                                    .and()
                                    .eq("chunkId", _id)
                                .query();
                        _elements.clear();
                        _elements.addAll(elements);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: %s", _collection);
                    }
                }
            }
        }
        
        // This is the live list itself; getElementsClone gives a snapshot copy.
        return _elements;
    }

    @Override
    public List<CollectionElement> getElementsClone() 
    {
        // Java monitors are reentrant, so the nested getElements() call can take _elementsLock
        // again from the same thread.
        synchronized (_elementsLock)
        {
            LinkedList<CollectionElement> elements = getElements();
            return new ArrayList<CollectionElement>(elements);
        }
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements()
    {
        synchronized (_elementsLock)
        {
            // Built once here; after that only updateViewableElementsList refreshes it, which
            // consumeDescriptor calls when elements are added.
            if (!_hasLoadedViewableElements.getAndSet(true))
            {
                updateViewableElementsList();
            }
        }
        
        return _viewableElements;
    }
    
    /* package */ void updateViewableElementsList()
    {
        // Keeps elements whose isViewable() is true, in the same order as the full list.
        synchronized (_elementsLock)
        {
            _viewableElements.clear();
            for (CollectionElement ce : getElements())
            {
                if (ce.isViewable())
                    _viewableElements.add(ce);
            }
        }
    }
    
    @Override
    public int currentSize()
    {
        return getElements().size();
    }
    
    @Override
    public int currentViewableSize()
    {
        return getViewableElements().size();
    }
    
    @Override
    public int totalSize()
    {
        return _totalSize;
    }
    
    @Override
    public int pageSize()
    {
        return _pageSize;
    }
    
    @Override
    public boolean isEmpty()
    {
        return getElements().isEmpty();
    }
    
    /**
     * The index counts viewable elements only, so it can differ from a CollectionElement's own
     * index.
     */
    @Override
    public CollectionElement getViewableElement(int index)
    {
        return getViewableElements().get(index);
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal()
    {
        return _elementsAddedSignal;
    }

    @Override
    public Iterator<CollectionElement> iterator()
    {
        return getElements().iterator();
    }

    @Override
    public boolean isComplete()
    {
        // Once both links are null the true result is cached, so a later setPrevPage or
        // setNextPage does not change it.
        if (!_isComplete)
            _isComplete = getPrevPage() == null && getNextPage() == null;
        return _isComplete;
    }
    
    @Override
    public void loadMore(ModificationKey key, ISignalingPagedChunk.LoadMoreOption option) throws DistributionException
    {
        // The key must match the delegate's current operation before the chunk may change.
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey "
                    + "in order to modify this item");

        String loadMore;
        // Any option other than NEXT, INIT included, follows the prev link.
        if (option == ISignalingPagedChunk.LoadMoreOption.NEXT)
            loadMore = getNextPage();
        else
            loadMore = getPrevPage();

        // With no link in that direction the call returns without a request, an update or a
        // signal.
        if (loadMore != null)
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection "
                    + "\"%s\"", option, _collection == null ? null : _collection.getName());
            Response response = null;
            EntitlementHelper.TokenResponse tokenResponse = null;
            try
            {
                // Search collections request the search elements type and all others the view
                // elements type.
                String url = _settingsService.createDeliveryUrl(loadMore);
                String mimeType;
                if (_collection.isSearch())
                    mimeType = VersionedEntityMimeTypes.SEARCH_ELEMENTS;
                else
                    mimeType = VersionedEntityMimeTypes.VIEW_ELEMENTS;
                
                tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _collection, mimeType);
                response = tokenResponse.response;
                ResponseBody body = response.body();
                
                ElementsDescriptor elementsDesc = null;
                try
                {
                    // A non-success status throws with the request URL and HTTP code; the finally
                    // block still closes the body.
                    if(!response.isSuccessful())
                    {
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, 
                                "There was a problem requesting a page from a paged collection", null, tokenResponse.requestUrl, response.code());
                    }
                    
                    InputStream inputStream = body.byteStream();
                    elementsDesc = _entityParser.parseElements(inputStream);
                    // Same path as init, but here the option decides where new elements go and
                    // which link gets replaced.
                    PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, option);
                    handleUpdate(chunkUpdater);
                }
                finally
                {
                    if(body != null)
                    {
                        body.close();
                    }
                }
            }
            catch (IOException e)
            {
                // I/O failures, including those while reading the body, are turned into the
                // exception type loadMore declares.
                throw _exceptionUtils.convertIOException(e);
            }
            catch (EntityDeliveryServiceParserException e)
            {
                // Parse failures carry -1 in place of an HTTP code.
                throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, 
                        "EntityDeliveryServiceParserException when parsing a "
                        + "page from a paged collection", e, tokenResponse.requestUrl, -1);
            }
        }
    }

    private PagedChunkUpdater consumeDescriptor(ElementsDescriptor elementsDesc, LoadMoreOption option)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s", elementsDesc.elements.size(), option);
        
        // The updater carries this chunk and the option to the parent; its elementsAdded is set in
        // step 7 only when something was added.
        PagedChunkUpdater chunkUpdater = new PagedChunkUpdater(this, option);
        LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<CollectionElement>();
        List<ContentElement> pagedElementsAdded = new ArrayList<ContentElement>();
        Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<ContentElement, ContentDescriptor>();
        
        // step 1: parse the elements from the descriptor
        for (ContentDescriptor descriptor : elementsDesc.elements)
        {
            ContentElement elementToAdd = null;

            // Descriptors of any other type produce no element and are dropped.
            if (descriptor instanceof ArticleDescriptor)
                elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor) descriptor);
            else if (descriptor instanceof CollectionDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) descriptor);
                _entityFactory.getAndUpdateUnversionedReference(elementToAdd);
            }
            else if (descriptor instanceof BannerDescriptor)
                elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor) descriptor);
            else if (descriptor instanceof DynamicBannerDescriptor)
                elementToAdd = _entityFactory.getOrCreateDynamicBanner((DynamicBannerDescriptor) descriptor);
            
            // Elements without a cardTemplate link are dropped, because step 3 needs that link to
            // choose a template.
            if (elementToAdd != null && descriptor.links.get("cardTemplate") != null)
            { 
                pagedElementsAdded.add(elementToAdd);
                elementsAddedMap.put(elementToAdd, descriptor);
            }
        }
        
        // step 2: adjust index if necessary
        if (pagedElementsAdded.isEmpty())
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
        }
        else
        {
            // cache first and last so we can keep track of what was added
            CollectionElement firstElement = null;
            CollectionElement lastElement = null;
            LinkedList<CollectionElement> elements = getElements();
            // First and last are remembered before insertion; their indexes afterwards mark where
            // the new elements begin or end in step 7.
            if (elements != null && !elements.isEmpty())
            {
                firstElement = elements.getFirst();
                lastElement = elements.getLast();
            }
            // iterate and persist the new pages elements and update their index
            int startIndex = 0;
            
            // For PREV, existing indexes move up by the number of new elements so the new ones
            // take 0..n-1: with old indexes 0..4 and 3 new elements, the old ones become 3..7 and
            // the new ones 0, 1 and 2. The shifted elements are saved at once.
            if (ISignalingPagedChunk.LoadMoreOption.PREV == option)
            {
                int offset = pagedElementsAdded.size();
                
                synchronized (_elementsLock)
                {
                    for (CollectionElement element : getElements())
                    {
                        int index = element.getIndex();
                        element.setIndex(index + offset);
                    }
                }
                _databaseUtils.persistCollectionElementsInBatch(getElementsClone());
            }
            else
            {
                // For NEXT and INIT, new elements start at the current size: with 5 existing
                // elements they get indexes 5, 6 and so on.
                startIndex = getElements().size();
            }
            
            // step 3: create all the CollectionElements and persist everything
            Map<String, CardTemplate> cardMap = new HashMap<String, CardTemplate>();
            //compile a map of cardname to card template to avoid long for loops later
            for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates())
            {
                // Templates are looked up by name; if a card link's entityName matches none,
                // createCollectionElement gets a null template.
                CardTemplate template = layoutTemplate.getCardTemplate();
                cardMap.put(template.getName(), template);
            }

            for (ContentElement element : pagedElementsAdded)
            {
                ContentDescriptor descriptor = elementsAddedMap.get(element);
                LinkDescriptor cardLink = descriptor.links.get("cardTemplate");
                CardTemplate cardTemplate = cardMap.get(cardLink.otherData.get("entityName"));
                CollectionElement collectionElement;
                // Each element gets this chunk's id and the running index and is inserted at the
                // same list position, so PREV fills positions 0, 1, 2 ahead of the shifted
                // elements.
                collectionElement = _entityFactory.createCollectionElement(_collection, element, _id, startIndex, descriptor.sortValue, cardTemplate);
                synchronized (_elementsLock)
                {
                    getElements().add(startIndex, collectionElement);
                }
                startIndex++;
                collectionElementsAdded.add(collectionElement);
            }
            // Content elements are saved before the collection elements that reference them.
            _databaseUtils.persistContentElementsInBatch(pagedElementsAdded);
            _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);

            // step 4: setup this PagedChunk's previous and next pages
            if (ISignalingPagedChunk.LoadMoreOption.NEXT == option ||
                    ISignalingPagedChunk.LoadMoreOption.INIT == option)
            {
                // NEXT and INIT replace the next link and PREV and INIT replace the prev link; a
                // missing link stores null, which ends paging in that direction.
                LinkDescriptor next = null;
                if (elementsDesc.links != null && elementsDesc.links.containsKey("next"))
                    next = elementsDesc.links.get("next");
                setNextPage(next != null ? next.href : null);
            }
            if (ISignalingPagedChunk.LoadMoreOption.PREV == option ||
                    ISignalingPagedChunk.LoadMoreOption.INIT == option)
            {
                LinkDescriptor prev = null;
                if (elementsDesc.links != null && elementsDesc.links.containsKey("prev"))
                    prev = elementsDesc.links.get("prev");
                    setPrevPage(prev != null ? prev.href : null);
            }
            
            // step 5: attempt to merge the chunks if necessary
            _chunks.mergeChunkIfOverlapped(chunkUpdater);

            // step 6: persist the chunk to the database
            try
            {
                // A failed chunk write is only logged; the elements are already saved, and the
                // chunk stays marked as changed for a later persist().
                persist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "persist chunk failed");
            }
            
            // step 7: post-merge cleanup
            List<CollectionElement> elementsAdded;
            // New elements are found from the remembered element's index after insertion and
            // merge. For PREV, if the old first element now has index 3, subList(0, 3) is new. For
            // NEXT, if the old last element has index 4 and the size is 8, subList(5, 8) is new.
            // If the chunk was empty, all elements count as added. subList returns a view of the
            // live list.
            if (ISignalingPagedChunk.LoadMoreOption.PREV == option)
            {
                if (firstElement == null) // chunks was empty prior to calling loadMore, add all the new pages
                    elementsAdded = elements;
                else
                    elementsAdded = elements.subList(0, firstElement.getIndex()); // elements added at start of list, from 0 to first added
            }
            else // NEXT or INIT
            {
                if (lastElement == null) // chunks was empty prior to calling loadMore, add all the new pages
                    elementsAdded = elements;
                else
                    elementsAdded = elements.subList(lastElement.getIndex() + 1, elements.size()); // elements added at end of list, from last+1 to end
            }
            
            // If nothing was added, elementsAdded stays null, so the viewable list is not rebuilt,
            // nothing is prefetched and handleUpdate sends no signal.
            if (elementsAdded.size() > 0)
            {
                updateViewableElementsList();
                
                // consumed in handleUpdate() later
                chunkUpdater.elementsAdded = elementsAdded;

                // step 8: Pre-fetch any entitlements for included collections
                final List<String> productIds = new ArrayList<String>();
                // Only elements that are collections add their product IDs to the prefetch.
                for (CollectionElement collectionElement : elementsAdded)
                {
                    ContentElement contentElement = collectionElement.getContentElement();
                    if (contentElement instanceof Collection)
                    {
                        productIds.addAll(contentElement.getProductIds());
                    }
                }
                
                // Entitlement prefetch runs on the background executor so the page load does not
                // wait for it; failures are only logged as warnings.
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            _entitlementService.prefetchEntitlements(productIds);
                        }
                        catch (IOException e)
                        {
                            DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Failed to prefetch entitlements for new page");
                        }
                    }
                });
            }
        }
        
        // The caller, init or loadMore, passes this updater on to handleUpdate.
        return chunkUpdater;
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }

    @Override
    public String toString()
    {
        // Reads _id and the element count without locks and without loading, so a chunk whose
        // elements are not yet loaded shows size 0.
        return "[" + getClass().getSimpleName() + ":" + hashCode() +
        ", collection=" + (_collection == null ? null : _collection.getName()) +
        ", id=" + _id +
        ", size:" + _elements.size() +
        "]";
    }
    
    private void handleUpdate(PagedChunkUpdater updater)
    {
        // handle inner chunk entity update
        _chunks.handleUpdate(updater);
        
        // The parent is always notified; listeners are signalled only for NEXT or PREV when
        // elements were added, with PREV reported as FRONT and NEXT as BACK.
        if (ISignalingPagedChunk.LoadMoreOption.INIT != updater.loadOption && updater.elementsAdded != null)
        {
            // handle pagedchunk specific updates
            ChunkElementsAddedData addedData = new ChunkElementsAddedData(this, updater.elementsAdded,
                    updater.loadOption == ISignalingPagedChunk.LoadMoreOption.PREV ?
                            ChunkElementsAddedData.LocationAdded.FRONT : ChunkElementsAddedData.LocationAdded.BACK);
            _elementsAddedSignal.dispatch(addedData);
        }
    }
}
