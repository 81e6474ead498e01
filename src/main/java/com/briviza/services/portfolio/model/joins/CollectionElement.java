package com.briviza.services.portfolio.model.joins;

import static com.briviza.services.portfolio.debug.log.DpsLogCategory.DATABASE;
import static com.briviza.services.portfolio.debug.log.DpsLogCategory.MODEL;

import com.briviza.services.portfolio.collectionview.controller.NavigationController;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.ScrollPosition;
import com.briviza.services.portfolio.model.enums.EntityType;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationOwner;
import com.briviza.services.portfolio.operation.OperationOwnerDelegate;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A collection element holds some variable state of its collection. This state is typically some sort of
 * cursor to the collection. This incorporates the child collection in some cases, and in others the current
 * chunk and index within that chunk. It may also include a scroll offset to put it back into the proper view
 * state when being resumed.
 * 
 */
@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent {
    
    /**
     * Held around every DAO write and delete for this table, so persist() and unpersist() on
     * different elements never touch the DAO at the same time.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    static Dao<CollectionElement, Integer> _dao = null;
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * The DAO is created on first use from the statically injected persistence manager, so static
     * injection must have run before the first call.
     */
    public static Dao<CollectionElement, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
        }
        return _dao;
    }
    

    /*
     * A sort value is a comparable token that represents the identifier of the item and can be used across same type items for sorting. 
     */
	@DatabaseField(columnName="sortValue")
	private String _sortValue = null;

    @DatabaseField(generatedId = true)    private int _id;         // auto-generated identifier

    @DatabaseField(columnName = "contentElementId", indexName="contentQueryIndex")
    private String _contentElementIdentifier;
    /**
     * Neither content element cache is a database field. Both start empty on rows loaded from the
     * database and are filled in by getContentElement() or postConstruct().
     */
    private UnversionedReference<ContentElement> _unversionedContentElement = null;
    private ContentElement<?> _versionedContentElement = null;

    
    @DatabaseField(columnName="contentElementType")
    private EntityType _contentElementType;

    /**
     * Collection, chunk and index form a unique combination, so each view position holds at most
     * one row. They share the contentQueryIndex index with contentElementId.
     */
    @DatabaseField(columnName = "collectionId", indexName="contentQueryIndex", uniqueCombo = true, foreign = true)
    private Collection _collection; // nullable

    @DatabaseField(columnName = "chunkId", indexName="contentQueryIndex", uniqueCombo = true)
    private int _chunkId;

    @DatabaseField(columnName = "index", indexName="contentQueryIndex", uniqueCombo = true)
    private int _index;

    @DatabaseField(columnName="scrollPosition", dataType=DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    @DatabaseField(columnName="cardTemplateId", foreign=true)
    private CardTemplate _cardTemplate;

    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;
    
    private boolean _hasPostConstructed = false;     
    
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();    
    
    private Card _card = null;     

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    
    @Inject SignalFactory _signalFactory;

    /**
     * The load flags let getCollection() and getCardTemplate() swap the id-only foreign object for
     * the full row once.
     */
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);
    /**
     * _persisted true means no pending changes. Setters clear it and persist() sets it again.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * _unpersisted true means the row was deleted or must never be written. persist() then skips
     * the write.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @Inject BackgroundExecutor _executor;
    
    /**
     * A row read from the database already matches what is stored, so it starts clean. The load
     * flags stay false so the foreign objects are fetched on first access.
     */
    CollectionElement() {
        // constructor for db
        _persisted.set(true); // start with this true and turn it off on write
    }

    private boolean _isReady = false;
    private boolean _isPaywallShown = false; 

	@Inject EntityFactory _entityFactory;
	
    /**
     * Build a collection element that will be bound within an existing hierarchy of collections. That is, you know
     * where you are in a list. The chunk and index denote the current insertion (view) point. This define what the
     * caller sees, rather than where a given content element is found. E.g. A search could have three results. The
     * search collection is beyond the view (where the content is), but the view itself contains the 3 result elements,
     * in order. As you leave the search and come back in at the top of the screen, you are on element 1 (index 0).
     * 
     * @param collection
     * @param contentElement
     * @param chunkId
     * @param index
     * @param sortValue
     * @param cardTemplate
     * @param persisted
     */
    public CollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int index, String sortValue, CardTemplate cardTemplate, boolean persisted) {
        _collection = collection;
        _versionedContentElement = contentElement;
        _contentElementIdentifier = getIdentifier(contentElement);
        _contentElementType = EntityType.parse(contentElement); 
        _chunkId = chunkId;
        _index = index;
        _sortValue = sortValue;
        _cardTemplate = cardTemplate;
        
        // The caller passes full objects here, so no reload from the database is needed.
        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);
        
        // Passing persisted = false makes persist() a permanent no-op for this element.
        _unpersisted.set(!persisted);
        
        // The top collection element is usually unpersisted, set its sideloaded content element here
        if (contentElement.isSideloaded()) {
        	// getContentElement() returns a sideloaded element as is and skips both database
        	// lookups.
        	_sideloadedContentElement = contentElement;
        }
    }    
    
    @Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

    private String getIdentifier(ContentElement contentElement) {
    	
    	// Articles, banners and dynamic banners are keyed by getId(), collections by
    	// getEntityId(). Any other type gets a null identifier.
    	return (contentElement instanceof Article)?
    			contentElement.getId() : contentElement instanceof Banner? 
    					contentElement.getId() : 
    					contentElement instanceof DynamicBanner?
    							contentElement.getId() :
    							contentElement instanceof Collection?
    									contentElement.getEntityId() : null ;
    }
    
    /**
     * Reduces the chance of a null reference exception by returning null only if the object was null or caused an exception.
     */
    public Collection getCollection() {
        // getAndSet means the load is attempted only once, even if it fails. After a SQLException
        // the id-only collection object is kept.
        synchronized(_hasLoadedCollection) {
            if (!_hasLoadedCollection.getAndSet(true) && _collection != null) {
                synchronized (Collection.DATABASE_LOCK) {	
                    try {
                        _collection = Collection.getDao().queryForId(_collection.getId());
                    }
                    catch (SQLException ex) {
                        DpsLog.e(DATABASE, ex, "Failed to load Collection from Database");
                    }                    
                }
            }
        }
        _readLock.lock();
        try {
            return _collection;
        } finally {
            _readLock.unlock();
        }
        
    }

    private ContentElement<?> _sideloadedContentElement = null;
    /**
     * Lookup order is the sideloaded element, then the versioned element (cached, or queried by id
     * and type), then the unversioned reference's current value. A SQLException yields null.
     */
    public ContentElement<?> getContentElement() {
    	ContentElement<?> contentElement = null;
    	if (_sideloadedContentElement != null) {
    		contentElement = _sideloadedContentElement;
    	} else {
	        _readLock.lock();
	        try {
	        	if (isVersioned()) {
		        	if (_versionedContentElement == null) {	
		        		_versionedContentElement = ContentElement.queryById(_contentElementIdentifier,_contentElementType.toString());
		        	}
		        	return _versionedContentElement;
	        	} else {
					return getUnversionedReference().getCurrent();
	        	}
	        } catch (SQLException e) {
	            DpsLog.e(DATABASE, e, "There was a problem getting a ContentElement");
	        } finally {
	            _readLock.unlock();
	        }
    	}
        return contentElement;
    }
    
    public boolean isVersioned() {
    	
    	_readLock.lock();
    	
        try {

        	// Only FILTERED_COLLECTION and VIEW are unversioned; every other type counts as
        	// versioned.
        	switch (_contentElementType) {
        	case FILTERED_COLLECTION:
                return false;

        	case VIEW:
        		DpsLog.w(MODEL, "CollectionElement contains an unfiltered collection");
        		return false;
            default:
                return true;
    		}

        } finally {
        	_readLock.unlock();
        }
    }

    /**
     * Set the chunk id for the collection, this will persist this object so that the change is preserved.
     * 
     * @param id The new chunk id.
     */
    public void setChunkId(int id) {
    	
    	_writeLock.lock();
        try {
            // The element is only marked dirty here. The new value reaches the database on the
            // next persist().
            _chunkId = id;
            
            _persisted.set(false);
        } finally {
        	_writeLock.unlock();
        }
    }

    public int getChunkId() {
        
    	_readLock.lock();
        try {
            return _chunkId;
        } finally {
        	_readLock.unlock();
        }
    }

    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }

    }

    public void setIndex(int index) {
    	
        _writeLock.lock();
        try {
            _index = index;

            _persisted.set(false);
        } finally {
        	_writeLock.unlock();
        }
    }

    public boolean isViewable() {
    	
        // Banners and dynamic banners are not viewable.
        ContentElement<?> contentElement = getContentElement();
        
        // A missing content element still counts as viewable.
        if (contentElement instanceof Banner || contentElement instanceof DynamicBanner) {
            return false;
        }
        return true;
    }

    public int getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
        	_readLock.unlock();
        }
    }
    
    public String getSortValue() {
    	
        _readLock.lock();
        try {
            return _sortValue;
        } finally {
        	_readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate() {
        synchronized (_hasLoadedCardTemplate) {
            // Same once-only lazy load as getCollection(). On failure the id-only template object
            // is kept.
            if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    try {
                        _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                    }
                    catch (SQLException ex) {
                        DpsLog.e(DATABASE, ex, "Failed to load CardTemplate from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _cardTemplate;
        } finally {
        	_readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Helpers for getContentElement. We are running under read lock here already and we need access to
     * unversioned collection. The reference is loaded lazily on first use.
     */
    public UnversionedReference<ContentElement> getUnversionedReference() {
        // The reference is queried by the content element identifier. If the query fails, the
        // field stays null and the query is retried on the next call.
        if (_unversionedContentElement == null) {
            try {
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    _unversionedContentElement = UnversionedReference.getDao().queryForId(_contentElementIdentifier);
                }
            } catch (SQLException e) {
                DpsLog.e(DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
            }
        }
        return _unversionedContentElement;
    }
    
    public void backgroundPersist() {
    	
        // Failures are logged only at debug level and are not reported to the caller.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.d(DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }
    
    public void resetScrollPosition()
    {
        // forceSignalDispatch is false and the new position is null, so clearing never fires the
        // changed signal.
        setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false),false);
        backgroundPersist();
    }

    public void setScrollPosition(ScrollPosition newPosition, NavigationController.ScrollDescriptor descriptor,
                                  boolean forceSignalDispatch) {
        // Null clears the position. An invalid position is logged and ignored, and no state
        // changes.
        if (newPosition == null || newPosition.isValid()) {
            boolean requiresDispatch = forceSignalDispatch;
            
            _writeLock.lock();
            
            // The previous value is read under the write lock so the signal reports the value that
            // was actually replaced.
            ScrollPosition oldPosition = _scrollPosition;
            
            try {
                // TODO Lockless equality test
                if (_scrollPosition != null || newPosition != null) {
	                // A change to or from null is stored and marked dirty, but it dispatches only
	                // when forced.
	                if (_scrollPosition == null || newPosition == null) {
	                    _scrollPosition = newPosition;
                        _persisted.set(false);
	                } else if (!_scrollPosition.equals(newPosition)) {
                        // Only dispatch when the interval/index window actually changed.
                        requiresDispatch |= !_scrollPosition.equalsIntervalIndexWindow(newPosition);
                        
                        _scrollPosition = newPosition;
                        _persisted.set(false);
	                }
                }
            } finally {
            	_writeLock.unlock();
            }

            // If you want to try to claw back the cpu lost to dispatch, the debug log statements are
            // evaluated no matter what, so you can comment them out with good results
            if (_versionedContentElement != null) {
                DpsLog.v(MODEL, "CollectionElement %s setScrollPosition %s", _versionedContentElement.getName(), _scrollPosition);   
            }
            else {
                DpsLog.v(MODEL,"CollectionElement %s setScrollPosition %s", _unversionedContentElement != null ? _unversionedContentElement.getEntityId() : _contentElementIdentifier, _scrollPosition);      
            }

            // Dispatch happens after the write lock is released, so listeners do not run while it
            // is held.
            if (requiresDispatch) {

                _changedSignal.dispatch(PropertyChange.createList(this, "scrollPosition", oldPosition, newPosition, descriptor));
            }
        } else {
            DpsLog.e(MODEL, "Scroll position is invalid. Ignoring. %s", newPosition);
        }
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }

    }

    /**
     * _isReady is not a database field, so it lives only in memory. The signal fires only on an
     * actual change.
     */
    public void setReady(boolean ready) {
        List<PropertyChange<CollectionElement>> changeList = null;
    	if (ready != _isReady) {
            changeList = PropertyChange.createList(this, "isReady", _isReady, ready);
    		_isReady = ready;
    	}
        if (changeList != null && !changeList.isEmpty()) {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isReady() {
        return _isReady;
    }

    /**
     * Like isReady, this flag is never persisted. The signal fires only when the value flips.
     */
    public void setPaywallShown(boolean paywallShown) {
        // Fire the changed event if the paywallShown is new
        List<PropertyChange<CollectionElement>> changeList = null;
    	if (paywallShown != _isPaywallShown) {
    	    changeList = PropertyChange.createList(this, "isPaywallShown", _isPaywallShown, paywallShown);
            _isPaywallShown = paywallShown;
    	}
        if (changeList != null && !changeList.isEmpty()) {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isPaywallShown()
    {
        return _isPaywallShown;
    }
    
    public boolean canUpdate()
    {
        // Versioned elements are never updatable. Unversioned ones defer to their reference.
        return (!isVersioned()) ? getUnversionedReference().canUpdate() : false;
    }

    @Override
    public void postConstruct() {
    	
    	// After this line, shouldPostConstruct() returns false.
    	_hasPostConstructed = true;
    	
        // The changed signal exists only after postConstruct(). The setters that dispatch depend
        // on it.
        _changedSignal = _signalFactory.createSignal();
        // An element built around an unversioned content element gets its reference from the
        // entity factory here.
        if (_versionedContentElement != null && !isVersioned()) {
            _unversionedContentElement = _entityFactory.getOrCreateUnversionedReference(_versionedContentElement.getEntityId(), _versionedContentElement);
        }
        
    	// An invalid position loaded from the database is cleared in memory only. The element is
    	// not marked dirty, so the stored value stays until the next write.
    	if (_scrollPosition != null && !_scrollPosition.isValid())
		{		
			DpsLog.e(DpsLogCategory.MODEL, "We persisted an invalid scroll position to a CollectionElement. Clearing scroll position. %s", _scrollPosition);

			_scrollPosition = null;
		};
    }

    /**
     * Determine if the element should be saved to the database. Elements
     * of search collections are not persisted.
     * 
     * @return boolean
     */
    private boolean shouldPersist() {
        // Elements with no collection are persisted; elements of search collections never are.
        return _collection == null || !_collection.isSearch(); 
    }

    @Override
    public void persist() throws SQLException {
        if ( shouldPersist() ) {
        	// The read lock lets several persist() calls run at once but keeps setters out during
        	// the write.
        	_readLock.lock();
            try {
                // getAndSet clears the dirty state even when _unpersisted blocks the write.
                if (!_persisted.getAndSet(true) && _unpersisted.get() == false) {
                    synchronized (DATABASE_LOCK) {
                        try {
                            getDao().createOrUpdate(this);
                        } catch (SQLException | RuntimeException e) {
                            _persisted.set(false);
                            throw e;
                        }
                    }
                }
            } finally {
            	_readLock.unlock();
            }
        }
    }

    public void unpersist() throws SQLException {
    	
        if ( shouldPersist() ) {
        	_writeLock.lock();
            try {
                // The row is deleted at most once. Afterwards _unpersisted stays true, so
                // persist() never recreates it.
                if (!_unpersisted.getAndSet(true)) {
                    synchronized (DATABASE_LOCK) {
                        try {
                            getDao().delete(this);
                        } catch (SQLException | RuntimeException e) {
                            _unpersisted.set(false);
                            throw e;
                        }
                    }
                    // once deleted, mark as persisted so nothing is written back
                    _persisted.set(true);
                }
            } finally {
            	_writeLock.unlock();
            }
        }
    }

    @Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		// Operation bookkeeping runs under the write lock, so it cannot overlap field reads or
		// persists.
		_writeLock.lock();
		
		try
		{
			_operationOwnerDelegate.registerOperation(operation);
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	@Override
	public void operationComplete(Operation<?> operation) {

		_writeLock.lock();
		
		try
		{
			_operationOwnerDelegate.operationComplete(operation);
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	@Override
	public boolean validateKey(ModificationKey key) 
	{
		return _operationOwnerDelegate.validateKey(key);
	}

	/**
	 * If the CollectionElement is the top level element in the collection hierarchy,
	 * i.e. it has neither a parent collection nor a sideloaded content element.
	 */
    public boolean isTopLevelCollection() {
    	return _collection == null && _sideloadedContentElement == null;
    }

}
