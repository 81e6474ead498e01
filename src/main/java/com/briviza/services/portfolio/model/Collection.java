/*
 * Represents one platform collection as a persisted ORMLite row plus in-memory state: paged chunks
 * of elements and a card matrix that lays the visible elements out for browsing. An instance is
 * built either from a server descriptor or by ORMLite; postConstruct then caches it, builds the
 * chunk list, resolves a layout and hooks signal handlers. updateWith merges later descriptors
 * under the write lock and emits property changes. Chunk events flow through loadCardsIntoMatrix
 * into the matrix; layout changes reset the matrix to null, so it is rebuilt on the next read.
 * Refresh and element loading run as asynchronous operations, and a running operation of the same
 * kind is reused.
 */
package com.briviza.services.portfolio.model;

import android.content.Context;

import com.briviza.services.portfolio.browseview.LayoutAlgorithm;
import com.briviza.services.portfolio.collectionview.controller.LoadAtTarget;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.Entitlement;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.LayoutCardTemplate;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.ElementsDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LayoutDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.collection.CollectionLoadElementsOperation;
import com.briviza.services.portfolio.operation.collection.CollectionLoadMoreElementsOperation;
import com.briviza.services.portfolio.operation.refresh.CollectionRefreshOperation;
import com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Model for a Collection from the platform.
 */
@DatabaseTable
public class Collection extends ContentElement<Collection>
{
    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Database
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************
    public static Dao<Collection, String> getDao() throws SQLException
    {
        // The DAO is created once and kept in the static _dao; this requires the static injection
        // to have filled _persistenceManager beforehand.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Collection.class, "Collection");
        }
        return _dao;
    }

    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************

    // No-argument empty constructor used internally by ORMLite.
    public Collection() {}

    /**
     * Builds an entity from a server descriptor. The layout is treated as already loaded, so
     * getLayout never queries the database for this instance.
     */
    public Collection(final CollectionDescriptor desc)
    {
        super(desc);

        // isSearch arrives boxed; safeAssign yields the primitive stored in _isSearch.
        _isSearch = PrimitiveUtils.safeAssign(desc.isSearch);
        _searchKeyword = desc.searchKeyword;
        _allowDownload = desc.allowDownload;
        // Unknown or missing values fall back through parse, with a log entry: openTo becomes
        // BROWSE_PAGE and readingPosition becomes RETAIN.
        _openTo = OpenTo.parse(desc.openTo);
        _readingPosition = ReadingPosition.parse(desc.readingPosition);
        // Horizontal navigation defaults to enabled when the descriptor leaves it out.
        _isHorizontalNavigationEnabled = (desc.horizontalNavigation == null) ? true : desc.horizontalNavigation;
        // Setting the flag here makes getLayout skip its one-time database reload for
        // descriptor-built instances.
        _hasLoadedLayout.set(true);
        // Kept for postConstruct, which turns it into a Layout unless it is a shell.
        _layoutDescriptor = desc.layout;

        if (desc.elements != null)
        {
            // Held until postConstruct creates the first paged chunk from it.
            _elementsDescriptor = desc.elements;
        }

        if (desc.links != null)
        {
            final Map<String, LinkDescriptor> links = desc.links;

            // Each link is optional; an absent key leaves the matching field null.
            if (links.containsKey("findElement"))
            {
                _findElementHref = links.get("findElement").href;
            }

            if (links.containsKey("background"))
            {
                _backgroundHref = new DynamicSizedImageHref(links.get("background"));
            }

            if (links.containsKey("layout"))
            {
                _layoutLink = links.get("layout");
            }

            // The browsePage href is used only if the superclass constructor left
            // _latestVersionHref null, so a value already set there wins.
            if (_latestVersionHref == null && desc.links.containsKey("browsePage"))
            {
                _latestVersionHref = desc.links.get("browsePage").href;
            }
        }

        _restrictedContentMetadataMap = desc.restrictedCollectionMap;
    }

    // postConstruct is called after ORMLite creates the instance and fills in the DatabaseField properties.
    @Override
    public void postConstruct()
    {
        // Superclass setup runs first so this class builds on initialized inherited state.
        super.postConstruct();

        // Registers this instance in the DAO's object cache under its id through silentPut. A SQL
        // failure is only logged, and setup continues.
        try
        {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Collection.class, this.getId(), this);
        }
        catch (final SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        // Builds a fresh chunk list, replacing any created earlier; _entityFactory must already be
        // injected at this point.
        _chunks = _entityFactory.createCollectionChunks(this);
        
        // _layout is already set when ORMLite filled the foreign layout column. Otherwise the
        // descriptor is tried first, then the layout link, and each path subscribes to the
        // layout's changed and invalidate signals so that matrix resets follow the layout.
        if (_layout == null)
        {
            if (_layoutDescriptor != null && !_layoutDescriptor.isShell) // A valid, unpersisted layout
            {
                _layout = _entityFactory.getOrCreateLayout(_layoutDescriptor);
                _layout.getChangedSignal().add(_layoutChangeHandler);
                _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
            }
            else if (_layoutLink != null) // A layout link (like on the platform)
            {
                _layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
                _layout.getChangedSignal().add(_layoutChangeHandler);
                _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
            }
        }

        // A paged chunk is created only when the descriptor carried an element list.
        if (_elementsDescriptor != null && _elementsDescriptor.elements != null)
        {
            _chunks.createPagedChunk(_elementsDescriptor);
        }
        
        // Must come after the chunk is created, because registering the elements-added handler
        // needs a leading chunk.
        createElementAddedSignal();
    }

    /**
     * Create a signal that is dispatched when the leading chunk has it's elements added. 
     **/
    protected void createElementAddedSignal()
    {
        // Register for onElementsAdded so we can populate the CardMatrix accordingly
        if (!isShell())
        {
            // Each handler field is filled at most once, and a non-null field means the handler is
            // already registered, so repeated calls add nothing. Shell collections register
            // nothing.
            if (_elementsAddedHandler == null && getLeadingChunk() != null)
            {
                _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>()
                {
                    @Override
                    public void onDispatch(final ChunkElementsAddedData data)
                    {
                        // Every elements-added event goes to loadCardsIntoMatrix, which ignores
                        // events from chunks other than the leading one.
                        loadCardsIntoMatrix(data);
                    }
                };
    
                getLeadingChunk().getElementsAddedSignal().add(_elementsAddedHandler);
            }
            
            if (_chunkMergedHandler == null && getChunks() != null)
            {
                _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>()
                {
                    @Override
                    public void onDispatch(final PropertyChange<IChunkList> change)
                    {
                        // A merge can produce a new leading chunk, so the handler may need to move
                        // to it.
                        updateElementsAddedSignalToNewChunk(change);     
                    }
                };
    
                getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
            }            
        }
    }

    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Public Methods
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************

    @Override
    public String getType()
    {
        // Matches the table name passed to createDao in getDao.
        return "Collection";
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<PropertyChange<Collection>> updateWith(final ModificationKey key,
                                                       final Object caller,
                                                       final EntityDescriptor desc,
                                                       final boolean suppressChangeSignal)
    {
        // Any other descriptor type is rejected before the lock is taken, so nothing changes on
        // failure.
        if (!(desc instanceof CollectionDescriptor))
        {
            throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
        }
        List<PropertyChange<Collection>> changes;
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor) desc;
        _writeLock.lock();
        // Captured before super.updateWith runs, so it holds the shell state from before this
        // update.
        final boolean wasShell = _isShell;
        try
        {
            // true stops the superclass from dispatching; its changes are merged with this class's
            // and dispatched once at the end.
            changes = super.updateWith(key, caller, desc, true);
            // openTo
            if (collectionDescriptor.openTo != null)
            {
                final OpenTo newValue = OpenTo.parse(collectionDescriptor.openTo);

                // A change is recorded only when the parsed value differs. An unrecognized string
                // parses to BROWSE_PAGE, so it can still change the value.
                if (newValue != null && !newValue.equals(_openTo))
                {
                    changes.add(new PropertyChange<Collection>(this, "openTo", _openTo, newValue, caller));
                    _openTo = newValue;
                }
            }

            // downloadable
            if (collectionDescriptor.allowDownload != null && _allowDownload != collectionDescriptor.allowDownload)
            {
                changes.add(new PropertyChange<Collection>(this, "allowDownload", _allowDownload,
                                                           collectionDescriptor.allowDownload, caller));
                _allowDownload = collectionDescriptor.allowDownload;
            }
            
            // horizontal scrolling
            if (collectionDescriptor.horizontalNavigation  != null)
            {
                final boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation.booleanValue();
                if (newIsHorizontalNavEnabled != _isHorizontalNavigationEnabled.booleanValue())
                {
                    changes.add(new PropertyChange<Collection>(this, "horizontalNavigation",
                                                               _isHorizontalNavigationEnabled,
                                                               newIsHorizontalNavEnabled, caller));
                    _isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
                }
            }

            // readingPosition
            if (collectionDescriptor.readingPosition != null)
            {
                // Same rule as openTo, but an unrecognized string becomes RETAIN.
                final ReadingPosition newValue = ReadingPosition.parse(collectionDescriptor.readingPosition);

                if (newValue != null && !newValue.equals(_readingPosition))
                {
                    changes.add(new PropertyChange<Collection>(this, "readingPosition", _readingPosition, newValue,
                                                               caller));
                    _readingPosition = newValue;
                }
            }

            if (collectionDescriptor.layout != null)
            {
                // getOrCreateLayout may return an existing Layout, and equals decides whether it
                // counts as a change; only a new layout is stored and subscribed to.
                final Layout newLayout = _entityFactory.getOrCreateLayout(collectionDescriptor.layout);
                if (newLayout != null && !newLayout.equals(_layout))
                {
                    changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
                    _layout = newLayout;
                    _layout.getChangedSignal().add(_layoutChangeHandler);
                    _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
                }
            }

            // elements
            if (collectionDescriptor.elements != null)
            {
                // Each incoming elements page is added as a new paged chunk. It does not replace
                // the existing chunks. The chunk gets its elements' views from the entity factory,
                // which reads them under its own locks: the write lock is let go meanwhile, or two
                // nested views refreshing together wait on each other for good. Meanwhile it stays a
                // shell to readers, who take a collection that is not a shell to hold its chunk.
                final boolean isShell = _isShell;
                // The value super.updateWith set is saved in isShell and restored after relocking;
                // the restore sits in finally, so it also happens on an exception.
                _isShell = wasShell;
                _writeLock.unlock();
                try
                {
                    _chunks.createPagedChunk(collectionDescriptor.elements);
                }
                finally
                {
                    _writeLock.lock();
                    _isShell = isShell;
                }
                // The chunks change always carries null as its old value, because pages are added
                // rather than replaced.
                changes.add(new PropertyChange<Collection>(this, "chunks", null, _chunks, caller));
            }

            // links
            if (collectionDescriptor.links != null)
            {
                final Map<String, LinkDescriptor> links = collectionDescriptor.links;

                if (links.containsKey("findElement"))
                {
                    final String newValue = links.get("findElement").href;
                    if (!newValue.equals(_findElementHref))
                    {
                        changes.add(new PropertyChange<Collection>(this, "findElementHref", _findElementHref, newValue,
                                                                   caller));
                        _findElementHref = newValue;
                    }
                }

                if (links.containsKey("background"))
                {
                    // DynamicSizedImageHref equality decides whether the background counts as
                    // changed.
                    final DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("background"));
                    if (!newValue.equals(_backgroundHref))
                    {
                        changes.add(new PropertyChange<Collection>(this, "backgroundHref", _backgroundHref, newValue,
                                                                   caller));
                        _backgroundHref = newValue;
                    }
                }
            }

            // layout, either from the descriptor or from the layout link
            LayoutDescriptor layoutDescriptor = null;
            // A layout in the descriptor takes precedence over the layout link.
            if (collectionDescriptor.layout != null)
            {
                layoutDescriptor = collectionDescriptor.layout;
            }
            else if (collectionDescriptor.links != null && collectionDescriptor.links.containsKey("layout"))
            {
                // The parser converts the link into a descriptor before getOrCreateLayout resolves
                // it.
                layoutDescriptor = _entityParser.linkToLayoutDescriptor(collectionDescriptor.links.get("layout"));
            }

            if (layoutDescriptor != null)
            {
                final Layout newLayout = _entityFactory.getOrCreateLayout(layoutDescriptor);
                if (newLayout != _layout)
                {
                    changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
                    _layout = newLayout;
                    _layout.getChangedSignal().add(_layoutChangeHandler);
                    _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
                }
            }

            // If there are changes, mark as not persisted
            if (!changes.isEmpty())
            {
                // Any change marks the row unpersisted. The matrix is built now if it was missing,
                // since this update may have supplied the chunk or layout it needs.
                _persisted.set(false);               
                
                if (_matrix == null)
                {
                    initializeMatrix();
                }
            }

            // Dispatch the change signal
            if (!suppressChangeSignal)
            {
                // Dispatch happens while the write lock is still held, so handlers run before
                // other writers proceed.
                _changedSignal.dispatch(changes);
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        // The list is returned even when empty; with suppressChangeSignal set, the caller gets the
        // changes to dispatch itself.
        return changes;
    }

    /**
     * Calls the server to refresh the Collection.
     * <p/>
     * This is an asynchronous call.
     */
    @Override
    public EntityRefreshOperation refresh()
    {
        // _refreshLock makes the check-and-start atomic, so concurrent callers share one running
        // refresh instead of starting two.
        synchronized (_refreshLock)
        {
            // If there is already a CollectionRefreshOperation running, return it, otherwise create one
            final Operation op = this.getCurrentStateChangingOperation();
            // Only a running CollectionRefreshOperation is reused; any other kind of running
            // operation does not block a new refresh.
            if (op instanceof CollectionRefreshOperation)
            {
                return (CollectionRefreshOperation)op;
            }
            
            Operation newOp;
            if(isSearch())
            {
                // Search collections are refreshed through a separate operation.
                newOp = _operationFactory.createSearchRefreshOperation(this);
            }
            else
            {
                newOp = _operationFactory.createCollectionRefreshOperation(this);
            } 
            
            try
            {
                newOp.start(_executor);
            }
            catch (final Operation.DoubleStartException e)
            {
                // A double start is only logged; the operation is still returned.
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            // The cast relies on both factory methods producing an EntityRefreshOperation.
            return (EntityRefreshOperation)newOp;
        }
    }

    /**
     * The leading chunk is the first chunk of a paged chunk.
     * 
     * @return The elements that will be used to populate the {@link CardMatrix}, or null if there are no chunks
     **/
    public ISignalingPagedChunk getLeadingChunk()
    {
        return (getChunks() != null) ? getChunks().getLeadingChunk() : null;
    }
    
    public void initializeMatrix()
    {
        // _matrixLock together with the inner null check ensures only one thread builds the
        // matrix.
        synchronized (_matrixLock)
        {
            if (_matrix == null)
            {
                final ISignalingPagedChunk leadingChunk = getLeadingChunk();
    
                // Without a leading chunk or layout the matrix stays null, and a later call tries
                // again.
                if (leadingChunk != null && getLayout() != null)
                {
                    // The width comes from the layout's cells per row; a cellsPerRow change resets
                    // _matrix through _layoutChangeHandler.
                    _matrix = new CardMatrix(getLayout().getCellsPerRow());

                    final LinkedList<CollectionElement> elements = leadingChunk.getElements();
                    if (elements != null)
                    {
                        // Existing elements are passed as a BACK addition, so they are appended to
                        // the new empty matrix. For example, 5 elements against a count of 0 pass
                        // the size guard, and all 5 are added.
                        final ChunkElementsAddedData addedData = new ChunkElementsAddedData(leadingChunk, elements,
                                                                                            ChunkElementsAddedData.LocationAdded.BACK);
                        loadCardsIntoMatrix(addedData);
                    }

                    // Notify the matrix was set so that BrowseView is aware
                    _changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, _matrix));
                }
    
                // Runs even when no matrix was built, so handlers get registered once a leading
                // chunk exists.
                createElementAddedSignal();
            }
        }
    }
    
    @Override
    public EntityDescriptor jsonToDescriptor(final InputStream json) throws EntityDeliveryServiceParserException
    {
        // Parses a response body into a collection descriptor suitable for updateWith.
        return _entityParser.parseCollection(json);
    }

    /**
     * Asynchronously loads more elements into the given {@link ISignalingPagedChunk}.
     * 
     * @param elements The {@link ISignalingPagedChunk} to load more elements into.
     * @param option Determines in what direction more {@link CollectionElement} objects are loaded from the server.
     */
    public CollectionLoadMoreElementsOperation loadMoreElements(final ISignalingPagedChunk elements,
                                                                final ISignalingPagedChunk.LoadMoreOption option)
    {
        // If there are currently any operations running, return that operation
        final Operation op = this.getCurrentStateChangingOperation();
        // A running load-more operation is returned instead of starting another; other kinds of
        // running operation do not prevent a new one.
        if (op instanceof CollectionLoadMoreElementsOperation)
        {
            DpsLog.d(DpsLogCategory.CHUNKS,
                     "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
            return (CollectionLoadMoreElementsOperation)op;
        }
        else
        {
            final Operation newOp = _operationFactory.createCollectionLoadMoreElementsOperation(elements, option);
            // The factory may return null
            if (newOp != null)
            {
                try
                {
                    newOp.start(_executor);
                }
                catch (final Operation.DoubleStartException e)
                {
                    DpsLog.e(DpsLogCategory.CHUNKS, e, "Unexpected DoubleStartException");
                }
            }
            // Returns null when the factory produced no operation.
            return (CollectionLoadMoreElementsOperation)newOp;
        }
    }

    /**
     * Moves the elements-added handler to the new chunk when two chunks have been merged, and reloads the matrix if
     * the new chunk is the leading chunk.
     * 
     * @param change The property change which has both the 'old' {@link ISignalingPagedChunk} and the 'new' one.
     */
    private void updateElementsAddedSignalToNewChunk(final PropertyChange<IChunkList> change)
    {
        // Synchronizing on a dedicated lock serializes chunk merges.
        synchronized (_chunkMergeLock)
        {
            final ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)change.getOldValue();
            final ISignalingPagedChunk newChunk = (ISignalingPagedChunk)change.getNewValue();
            final ISignalingPagedChunk leadingChunk = getLeadingChunk();
            
            DpsLog.d(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s", oldChunk, newChunk, leadingChunk);

            // A merge that does not produce the leading chunk leaves the handler and the matrix
            // untouched.
            if (newChunk == leadingChunk)
            {
                if (_elementsAddedHandler == null)
                {
                    // No handler was registered yet, so it is created on the new leading chunk.
                    createElementAddedSignal();
                }
                else
                {
                    // Register for callback on the new chunk, and load elements into the Matrix.
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                    // Remove this callback from the old Chunk.
                    oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                }
                // FRONT makes loadCardsIntoMatrix clear the matrix and rebuild it from all of the
                // merged chunk's elements.
                final ChunkElementsAddedData addedData = new ChunkElementsAddedData(newChunk, newChunk.getElements(), ChunkElementsAddedData.LocationAdded.FRONT);
                loadCardsIntoMatrix(addedData);
            }
        }
    }
    
    /**
     * Load the elements from the chunk into cards, and then apply {@link LayoutAlgorithm#apply} to lay them out in
     * the {@link CardMatrix}.
     * 
     * @param addedData The chunk and the elements that were added to it.
     */
    private void loadCardsIntoMatrix(final ChunkElementsAddedData addedData)
    {
        // May build the matrix, which in turn can call back into this method with the leading
        // chunk's existing elements.
        if (_matrix == null)
        {
            initializeMatrix();            
        }

        // Without a leading chunk or layout there is still no matrix; initializeMatrix loads the
        // elements once it can build one.
        final CardMatrix matrix = _matrix;
        if (matrix == null)
        {
            return;
        }

        // Locks the matrix object itself, so additions to one matrix are serialized; a matrix
        // rebuilt after a reset uses a different monitor.
        synchronized (matrix)
        {        
            // Only add elements to the CardMatrix if they come from the leading chunk.
            if (addedData.chunk == getLeadingChunk())
            {
                final List<CollectionElement> chunkElements = addedData.chunk.getElements();
                // The event is skipped unless the chunk holds more elements than the matrix count.
                // For example, 20 elements against a count of 20 does nothing, while 30 against 20
                // proceeds.
                if (chunkElements.size() <= matrix.getCount())
                {
                    DpsLog.w(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"",
                             getName());
                }
                else
                {
                    final List<CollectionElement> itemsToAdd;
                    // Elements added at the front rebuild the whole matrix.
                    if (addedData.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT))
                    {
                        matrix.clear();
                        itemsToAdd = addedData.chunk.getElements();
                    }
                    else
                    {
                        // BACK adds only the newly added elements.
                        itemsToAdd = addedData.elementsAdded;
                    }

                    final List<Card> cards = new ArrayList<Card>();
                    for (CollectionElement element : itemsToAdd)
                    {
                        boolean shouldShow = true;

                        final ContentElement<?> content = element.getContentElement();
                        final Collection parent = element.getCollection();
                        final Layout layout = (parent != null) ? parent.getLayout() : null;
                        final CardTemplate template = element.getCardTemplate();
    
                        // Articles skip the template check. They are hidden only by
                        // hideFromBrowsePage, and never hidden in a search collection.
                        if (content instanceof Article)
                        {
                            if (!isSearch() && ((Article)content).hideFromBrowsePage())
                            {
                                shouldShow = false;
                            }
                            else
                                shouldShow = true;
                        }
                        else if (template == null || layout == null || !layout.hasTemplate(template))
                        {
                                shouldShow = false;
                                DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                                         "Hiding item from BrowseView because of content problems: %s",
                                         content);
                        }
                        
                        if (shouldShow)
                        {
                            final Card card = new Card(element);
                            cards.add(card);
                        }
                    }

                    DpsLog.d(DpsLogCategory.CHUNKS, "Added %d elements to the cards list for \"%s\".",
                             cards.size(), getName());

                    if (cards.size() > 0)
                    {
                        // LayoutAlgorithm places the cards into the matrix; the matrix is then
                        // marked unpersisted and saved in the background.
                        LayoutAlgorithm.apply(matrix, cards, null);
                        _persisted.set(false);
    
                        backgroundPersist();
                    }
                }
            }
        }
    }

    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Channel Management Functions
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************

    /**
     * Asynchronously loads elements of the given Collection at the given target.
     * 
     * @param collection The Collection to load elements into.
     * @param loadAtTarget Where to load the elements.
     */
    public CollectionLoadElementsOperation loadAtAsync(final Collection collection, final LoadAtTarget loadAtTarget)
    {
        // If there are currently any operations running, return that operation
        final Operation op = this.getCurrentStateChangingOperation();
        // A running load-elements operation is returned instead of starting another.
        if (op instanceof CollectionLoadElementsOperation)
        {
            DpsLog.d(DpsLogCategory.MODEL,
                     "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
            return (CollectionLoadElementsOperation)op;
        }
        else
        {
            // Loads into the collection passed in, which need not be this one.
            final Operation newOp = _operationFactory.createCollectionLoadElementsOperation(collection, loadAtTarget);
            // The factory may return null
            if (newOp != null)
            {
                try
                {
                    newOp.start(_executor);
                }
                catch (final Operation.DoubleStartException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
            // Returns null when the factory produced no operation.
            return (CollectionLoadElementsOperation)newOp;
        }
    }

    public void loadAtSync(final LoadAtTarget loadAtTarget) throws Throwable
    {
        // Runs the load on the caller's thread through the chunk list and lets any failure
        // propagate.
        getChunks().loadAt(loadAtTarget);
    }

    public void setSideloadedCollectionElements(final List<CollectionElement> elements)
    {
        // Discards the existing chunk list, so earlier pages are dropped in favor of the given
        // elements.
        _chunks = _entityFactory.createCollectionChunks(this);
        // The handlers are registered again on the new chunk list and its leading chunk.
        _elementsAddedHandler = null;
        _chunkMergedHandler = null;
        _chunks.createPagedChunk(elements);
        createElementAddedSignal();
    }

    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Public Accessors
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************
    
    public IChunkList getChunks()
    {
        _readLock.lock();
        try
        {
            // Created on first use when postConstruct has not built one.
            if (_chunks == null)
            {
                _chunks = _entityFactory.createCollectionChunks(this);
            }
            return _chunks;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public CardMatrix getMatrix()
    {
        _readLock.lock();
        try
        {
            // May build the matrix; the result is still null while there is no leading chunk or
            // layout.
            if (_matrix == null)
            {
                initializeMatrix();
            }
            return _matrix;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public OpenTo getOpenTo()
    {
        _readLock.lock();
        try
        {
            return _openTo;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isPinnable()
    {
        _readLock.lock();
        try
        {
            // A null _allowDownload counts as not pinnable.
            if (_allowDownload != null && _allowDownload)
            {
                return true;
            }
            return false;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean isHorizontalNavigationEnabled()
    {
        _readLock.lock();
        try
        {
            return _isHorizontalNavigationEnabled;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public ReadingPosition getReadingPosition()
    {
        _readLock.lock();
        try
        {
            return _readingPosition;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getFindElementHref()
    {
        _readLock.lock();
        try
        {
            return _findElementHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicBackgroundHref()
    {
        _readLock.lock();
        try
        {
            return _backgroundHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getBackgroundHref()
    {
        _readLock.lock();
        try
        {
            if (_backgroundHref == null)
            {
                return null;
            }

            // Gives the default href of the dynamically sized background image.
            return _backgroundHref.getDefaultHref();
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Layout getLayout()
    {
        // getAndSet makes only the first call attempt the reload. For rows loaded by ORMLite, the
        // foreign _layout holds just its id until then, so the full row is queried by that id.
        if (!_hasLoadedLayout.getAndSet(true) && _layout != null)
        {
            try
            {
                // Load the layout from the database
                synchronized (Layout.DATABASE_LOCK)
                {
                    _layout = Layout.getDao().queryForId(_layout.getId());
                }
                
                // Handlers are subscribed on the instance the query returned.
                _layout.getChangedSignal().add(_layoutChangeHandler);
                _layout.getInvalidateSignal().add(_layoutInvalidateHandler);    
            }
            catch (final SQLException e)
            {
                // On failure _layout keeps its id-only value, and the flag is already set, so no
                // later call retries.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
            }
        }
        
        _readLock.lock();
        try
        {
            return _layout;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public boolean isIssue()
    {
        _readLock.lock();
        try
        {
            // A null flag is treated as false.
            return (_isIssue == null) ? false : _isIssue.booleanValue();
        }
        finally
        {
            _readLock.unlock();
        }
    }

    
    /**
     * True only when the collection is not a shell and has a matrix and a loaded non-shell layout,
     * and every card template of that layout reports hasDistilled for the matrix at the usable
     * screen size. The first template that fails ends the loop with false.
     */
    public boolean isDistilled(Context context)
    {
        boolean result = true;
        
        if (!this.isShell() && _matrix != null
                && getLayout() != null && !getLayout().isShell())
        {
            for (LayoutCardTemplate layoutTemplate : getLayout().getCardTemplates())
            {
                if (!layoutTemplate.getCardTemplate().hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(context)))
                {
                    result = false;
                    break;
                }
            }
        }
        else
        {
            result = false;
        }
        
        return result;
    }
    
    public boolean isSearch()
    {
        return _isSearch;
    }
    
    public String getSearchKeyword()
    {
        return _searchKeyword;
    }
    
    /**
     * @return The restricted content metadata of this Collection.
     **/
    public HashMap<String, String> getRestrictedContentMetadataMap()
    {
        // Returns the stored map itself rather than a copy.
        return _restrictedContentMetadataMap;
    }
    

    /** {@inheritDoc} */
	@Override
    protected Dao<Collection, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

	/** {@inheritDoc} */
    @Override
    protected Object getDatabaseLock()
    {
        // Uses the class-wide DATABASE_LOCK shared with other code querying this table.
        return DATABASE_LOCK;
    }

    // /////////////////////////////////////////////////////////////////////////
    // AggregationMetadata
    // /////////////////////////////////////////////////////////////////////////

    @DatabaseField(columnName = "openCount")
    private int _openCount = 0;

    public int incrementViewCount()
    {
        _writeLock.lock();
        try
        {
            // Pre-increment returns the new count, so the first open turns 0 into 1; the change is
            // only saved when the row is persisted.
            return ++_openCount;
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Filtered Collection Management
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************

    public boolean hasFilteredCollection(final String hash)
    {
        _readLock.lock();
        try
        {
            // A null hash is looked up as NO_HASH, matching how getOrCreateFilteredCollection keys
            // data that has no visibility hash.
            return _filteredCollection.containsKey(hash == null ? "NO_HASH" : hash);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Loads the stored FilteredCollectionData by id and resolves it through the visibility-hash
     * cache.
     */
    public FilteredCollection getOrCreateFilteredCollection(final String id)
    {
        FilteredCollectionData fcd = null;
        FilteredCollection result = null;

        _readLock.lock();
        try
        {
            // A null id, a missing row or a failed query yields null without creating anything.
            if (id != null)
            {
                // Reads of FilteredCollectionData go through that class's DATABASE_LOCK.
                synchronized (FilteredCollectionData.DATABASE_LOCK)
                {
                    try
                    {
                        fcd = FilteredCollectionData.getDao().queryForId(id);
                    }
                    catch (final SQLException sqlException)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, sqlException, "Unable to load "
                                + "FilteredCollectionData from database");
                    }
                }
            }

            if (fcd != null)
            {
                result = getOrCreateFilteredCollection(fcd);
            }
            return result;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public FilteredCollection getOrCreateFilteredCollection(final CollectionDescriptor collectionDescriptor)
    {
        FilteredCollection result = null;
        _readLock.lock();
        try
        {
            if (collectionDescriptor != null)
            {
                
                // The entity factory resolves the descriptor to data before the cache lookup by
                // visibility hash.
                final FilteredCollectionData fcd = _entityFactory.getOrCreateFilteredCollectionData(collectionDescriptor);
                result = getOrCreateFilteredCollection(fcd);
            }
            return result;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    public FilteredCollection getOrCreateFilteredCollection(final FilteredCollectionData fcd)
    {
        _readLock.lock();
        try
        {
            // Synchronizing on the map makes the get-then-put atomic, so one FilteredCollection
            // exists per visibility hash even though only the read lock is held.
            synchronized (_filteredCollection)
            {
                // Null data and data without a hash share the single NO_HASH entry.
                final String visibilityHash = (fcd != null && fcd.getVisibilityHash() != null) ? fcd.getVisibilityHash()
                                                                                              : "NO_HASH";
                FilteredCollection fc = null;
                fc = _filteredCollection.get(visibilityHash);
                if (fc == null)
                {
                    fc = _entityFactory.createFilteredCollection(this, fcd);
                    _filteredCollection.put(visibilityHash, fc);
                }
                return fc;
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    
    // /////////////////////////////////////////////////////////////////////////////
    // Persistence, etc
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    public void persist() throws SQLException
    {
        // We don't persist the search collection.
        if (!isSearch())
        {
            // Search collections are never written to the database.
            super.persist();
        }
    }
    
    public Entitlement getEntitlement()
    {
        // Looks up an existing entitlement for this collection's product ids; a missing result, or
        // one whose isEntitlement is false, is returned as null.
        Entitlement entitlement = _entitlementService.getExistingEntitlement(this.getProductIds(), true);
        if (entitlement == null || !entitlement.isEntitlement())
            entitlement = null;

        return entitlement;
    }

    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Public Classes
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************

    public enum OpenTo
    {
        /**
         * parseValue is the string form read from descriptors; toString returns it.
         */
        CONTENT_VIEW("contentView"), BROWSE_PAGE("browsePage");

        public final String parseValue;

        private OpenTo(final String parseValue)
        {
            this.parseValue = parseValue;
        }

        /**
         * Matches exactly and case-sensitively. Anything else, including null, gives BROWSE_PAGE
         * after a warning.
         */
        public static OpenTo parse(final String parseValue)
        {
            for (final OpenTo openTo : OpenTo.values())
            {
                if (openTo.parseValue.equals(parseValue))
                {
                    return openTo;
                }
            }

            DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", parseValue);

            return BROWSE_PAGE; // Shouldn't happen; but if it does, default to BROWSE_PAGE;
        }

        @Override
        public String toString()
        {
            return parseValue;
        }
    }

    /** The action the client should perform when the user reopens the Collection. */
    public enum ReadingPosition
    {
        RESET("reset"),

        RETAIN("retain");

        public final String parseValue;

        private ReadingPosition(final String parseValue)
        {
            this.parseValue = parseValue;
        }

        /**
         * Same matching as OpenTo.parse, but an unknown value gives RETAIN and is logged only at
         * debug level.
         */
        public static ReadingPosition parse(final String parseValue)
        {
            for (final ReadingPosition readingPosition : ReadingPosition.values())
            {
                if (readingPosition.parseValue.equals(parseValue))
                {
                    return readingPosition;
                }
            }

            DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", parseValue);

            return RETAIN;
        }

        @Override
        public String toString()
        {
            return parseValue;
        }
    }

    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Private Fields
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************

    private CollectionChunks _chunks;
    /**
     * These fields are package-visible so the injection adapter in this package can assign them.
     * postConstruct already uses _entityFactory and _entityParser, so injection has to happen
     * before it.
     */
    @Inject
    SignalFactory _signalFactory;
    @Inject
    FileUtils _fileUtils;
    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    EntitlementService _entitlementService;

    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Database Fields
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************

    @DatabaseField(columnName = "allowDownload")
    private Boolean _allowDownload;

    @DatabaseField(columnName = "openTo")
    private OpenTo _openTo;
    
    @DatabaseField(columnName = "horizontalNavigation")
    private Boolean _isHorizontalNavigationEnabled;

    @DatabaseField(columnName = "readingPosition")
    private ReadingPosition _readingPosition;

    /**
     * Foreign column: ORMLite stores the layout's id, and getLayout loads the full row later.
     */
    @DatabaseField(columnName = "layoutId", foreign = true)
    private Layout _layout;

    @DatabaseField(columnName = "findElementHref")
    private String _findElementHref;

    @DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _backgroundHref;

    /**
     * Stored serialized in the row, so a loaded collection can already have a matrix and skip
     * initializeMatrix.
     */
    @DatabaseField(columnName = "cardMatrix", dataType = DataType.SERIALIZABLE)
    private CardMatrix _matrix = null;

    @DatabaseField(columnName = "restrictedContentMetadataMap", dataType = DataType.SERIALIZABLE)
    protected HashMap<String, String> _restrictedContentMetadataMap = null;

    @DatabaseField(columnName = "isIssue")
    protected Boolean _isIssue;


    /**
     * In-memory cache keyed by visibility hash; it is not a database column.
     */
    private Map<String, FilteredCollection> _filteredCollection = new HashMap<String, FilteredCollection>();

    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Variables
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
    /**
     * Guards matrix creation in initializeMatrix.
     */
    private Object _matrixLock = new Object();
    /**
     * Serializes chunk-merge handling in updateElementsAddedSignalToNewChunk.
     */
    private Object _chunkMergeLock = new Object();
    
    /**
     * Shared by all instances and set on the first getDao call.
     */
    static Dao<Collection, String> _dao = null; 

    /**
     * Filled by the static injection rather than per instance.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Must be used when running database queries related to this class so that they don't conflict.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    /**
     * Null means the handler is not registered; setSideloadedCollectionElements resets both fields
     * so registration happens again.
     */
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = null;
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = null;
    
    /**
     * This and the two descriptor fields below are set only by the descriptor constructor and read
     * by postConstruct; none is persisted.
     */
    private LinkDescriptor _layoutLink = null;
    
    private ElementsDescriptor _elementsDescriptor = null;
    
    private LayoutDescriptor _layoutDescriptor = null;
    
    /**
     * Not persisted, so a collection loaded from the database reads as not a search.
     */
    private boolean _isSearch = false;
    
    private String _searchKeyword = null;
    

    // ************************************************************************
    // ////////////////////////////////////////////////////////////////////////
    // Internal listeners
    // ////////////////////////////////////////////////////////////////////////
    // ************************************************************************
    private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>()
    {
        @Override
        public void onDispatch(final List<PropertyChange<Layout>> changes)
        {
            for (final PropertyChange<Layout> change : changes)
            {
                // Only a cellsPerRow change resets the matrix, since the matrix width is fixed
                // when it is created; the next getMatrix or loadCardsIntoMatrix rebuilds it.
                if ("cellsPerRow".equals(change.getPropertyName()))
                {
                    // Eliminate the matrix so it is regenerated with the new number of cells per row
                	_matrix = null;
                }
            }
        }
    };
    
    /**
     * Any invalidation drops the matrix so it is rebuilt on next access.
     */
    private Signal.Handler<Void> _layoutInvalidateHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(final Void data)
        {
            // Something invalidated the layout. Reset the _matrix.
            _matrix = null;
        }
    };

	/**
	 * Keeps the second "::::"-separated segment and prefixes it with Collection; for example
	 * "x::::abc::::h1" yields "Collection::::abc". A null id stays null, and the id must contain
	 * at least one separator.
	 */
	public static String getCollectionIdFromFilteredCollectionId(String id)
	{
		String result;
		
		if (id == null)
		{
			result = null;
		}
		else
		{
			String collectionHref = id.split("::::")[1];
			result = "Collection" + "::::" + collectionHref;
		}
		
		return result;
	}
}
