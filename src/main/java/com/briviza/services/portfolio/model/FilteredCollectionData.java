/*
 * Stores one filtered collection as an ORMLite row, keyed by an id built from its collection
 * descriptor. The row holds the visibility map and hash, pin state, download flags, last access
 * time and storage locations. Setters and the lazy storage getters clear _persisted. persist
 * writes the row only when that flag was clear and then sets it, so an unchanged object skips the
 * database. postConstruct, which needs the injected SignalFactory and BackgroundExecutor,
 * registers the object in the DAO's cache and schedules a background write. Search collections are
 * never written.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.PrimitiveUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Persisted state of a filtered collection: its visibility map, pin state,
 * download flags and local storage locations.
 */
@DatabaseTable
public class FilteredCollectionData implements Persistent
{
    /**
     * Built on the first getDao call from the statically injected PersistenceManager, which must
     * be set before that call.
     */
    static Dao<FilteredCollectionData,String> _dao = null;
    /**
     * Serializes the database writes in persist across all instances.
     */
    public static final Object DATABASE_LOCK = new Object();

	@Inject static PersistenceManager _persistenceManager;
	public static Dao<FilteredCollectionData,String> getDao()
		throws SQLException
	{
		if( null == _dao )
			_dao = _persistenceManager.createDao(FilteredCollectionData.class);
		return _dao;
	}

	/**
	 * ORMLite uses this to load a row, so the object starts as persisted, because it matches the
	 * stored row, and as not a search.
	 */
	@SuppressWarnings("unused") // used by ORMLite
	FilteredCollectionData()
	{
		_persisted.set(true);
		_isSearch = false;
	}

	protected SignalFactory.SignalImpl<List<PropertyChange<FilteredCollectionData>>> _changedSignal;

	/**
	 * For a new collection, the local storage id is a fresh random UUID, marked as loaded so
	 * getLocalStorageId keeps it. The visibility fields stay null when the descriptor has no
	 * visibility response. _persisted stays false, so the first persist writes the row.
	 */
	public FilteredCollectionData(final CollectionDescriptor collectionDescriptor) {
		this._collectionId = FilteredCollection.generateId(collectionDescriptor);
		if( null != collectionDescriptor.contentVisibilityResponse )
		{
			_visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
			_visibilityMap = collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
		}

		_localStorageId = UUID.randomUUID().toString();
		_haveLoadedLocalStorageId.set( true );

		_isSearch = PrimitiveUtils.safeAssign(collectionDescriptor.isSearch);
	}

	public String getCollectionId()
	{
		return _collectionId;
	}

	public String getVisibilityHash()
	{
		return _visibilityHash;
	}

    public HashMap<String,Boolean> getVisibilityMap()
    {
        return _visibilityMap;
    }

    public int getPinState()
	{
		return _pinState;
	}

	public long getLastAccessedTime()
	{
		return _lastAccessedTime;
	}

	/**
	 * Resolved at most once per instance. If no temp root came from the database, the first call
	 * builds a folder named by the local storage id, for example cacheDir/abc for id abc. It
	 * prefers the external cache directory over the internal one and marks the object dirty. Later
	 * calls return the stored value.
	 */
	public File getTempRoot()
	{
		_readLock.lock();
		try
		{
			synchronized (_haveLoadedTempRoot)
			{
				if( !_haveLoadedTempRoot.getAndSet(true) && null == _tempRoot )
				{
					File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
					if( null == cacheDir )
					{
						DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
						cacheDir = MainApplication.getAppContext().getCacheDir();
					}
					_tempRoot = new File(cacheDir, getLocalStorageId());
					_persisted.set(false);
				}
				return _tempRoot;
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * New collections set this id in their constructor. Only a loaded row whose column was null
	 * gets a new UUID here, and it is then marked dirty so the id gets saved.
	 */
	public String getLocalStorageId()
	{
		_readLock.lock();
		try
		{
			synchronized (_haveLoadedLocalStorageId)
			{
				if( !_haveLoadedLocalStorageId.getAndSet(true) && null == _localStorageId )
				{
					_localStorageId = UUID.randomUUID().toString();
					_persisted.set(false);
				}
				return _localStorageId;
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Follows the same pattern as getTempRoot, using the external files directory and falling back
	 * to the internal one. Both roots end in a folder named by the same local storage id.
	 */
	public File getRoot()
	{
		_readLock.lock();
		try
		{
			synchronized (_haveLoadedRoot)
			{
				if( !_haveLoadedRoot.getAndSet(true) && null == _root )
				{
					File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
					if (null == externalFilesDir)
					{
						externalFilesDir = MainApplication.getAppContext().getFilesDir();
					}
					_root = new File(externalFilesDir, getLocalStorageId());
					_persisted.set(false);
				}
				return _root;
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public int getDownloadFlags() {
		return _downloadFlags;
	}

	/**
	 * Each setter marks the object dirty so the next persist writes it; no setter writes by
	 * itself.
	 */
	public void setPinState(final int pinState) {
		_pinState = pinState;
		_persisted.set(false);
	}

	public void setLastAccessedTime(final long lastAccessedTime) {
		_lastAccessedTime = lastAccessedTime;
		_persisted.set(false);
	}

	public void setTempRoot(final File tempRoot) {
		_tempRoot = tempRoot;
		_persisted.set(false);
	}

	public void setLocalStorageId(final String localStorageId) {
		_localStorageId = localStorageId;
		_persisted.set(false);
	}
	
	public void setRoot(final File root) {
		_root = root;
		_persisted.set(false);
	}

	public void setDownloadFlags(final int downloadFlags) {
		_downloadFlags = downloadFlags;
		_persisted.set(false);
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	@Inject BackgroundExecutor _executor;
	@Inject SignalFactory _signalFactory;

	/**
	 * Needs the injected fields: _signalFactory for the change signal and _executor for the write.
	 * The DAO's cache is cast to ModelObjectCache and given this instance under its collection id.
	 * A failure there is only logged, and the background write still runs.
	 */
	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
		try
		{
			((ModelObjectCache)getDao().getObjectCache()).silentPut(FilteredCollectionData.class, _collectionId, this);
		}
		catch (final SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an FilteredCollectionData to the ModelObjectCache");
		}
		backgroundPersist();
	}

	@Override
	public void persist()
		throws SQLException
	{
		// Don't persist search collections.
		if( _isSearch )
			return;

		_readLock.lock();
		try
		{
			// getAndSet tests and claims the dirty flag in one step, so of two concurrent calls
			// only one writes. On a database error the flag is cleared and the exception rethrown,
			// so a later call tries again. When _unpersisted is set, the flag is still claimed but
			// nothing is written.
			if( !_persisted.getAndSet(true) && !_unpersisted.get() )
			{
				synchronized( DATABASE_LOCK )
				{
					try { getDao().createOrUpdate(this); }
					catch( final SQLException e ) { _persisted.set(false); throw e; }
				}
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _collectionId, hashCode());
			}
			
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public void backgroundPersist()
	{
		// Runs persist on the injected executor; failures are only logged.
		_executor.execute( new Runnable() {
			@Override
			public void run()
			{
				try
				{
					persist();
				}
				catch (final SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", FilteredCollectionData.this);
				}
			}
		} );
	}

	/**
	 * Primary key, taken from FilteredCollection.generateId.
	 */
	@DatabaseField(id=true, columnName="collectionId")
	private String _collectionId = null;
	@DatabaseField(columnName="pinState")
	protected int _pinState = FilteredCollection.PinState.NONE.mask;
	/**
	 * Stored as Java-serialized values, like the visibility map below.
	 */
	@DatabaseField(columnName="tempRoot", dataType=DataType.SERIALIZABLE)
	protected File _tempRoot = null;
	@DatabaseField(columnName="localRoot", dataType=DataType.SERIALIZABLE)
	protected File _root = null;
	@DatabaseField(columnName="downloadFlags")
	protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;
	@DatabaseField(columnName="lastAccessedTime")
	protected long _lastAccessedTime;
	@DatabaseField(columnName="visibilityMap", dataType=DataType.SERIALIZABLE)
	private HashMap<String,Boolean> _visibilityMap = null;
	@DatabaseField(columnName="visibilityHash")
	private String _visibilityHash = null;

	// helper
	private boolean _hasPostConstructed = false;

	// group this object under a folder based on this UUID.
	@DatabaseField(columnName="localStorageId")
	protected String _localStorageId;

	// database stuff
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	/**
	 * Inverted dirty flag: false means the fields in memory may differ from the stored row.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * When set, persist writes nothing.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	// lazy-load flags for the storage locations; not persisted
	private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean(false);
	/**
	 * Not a database column, so a row read back always has false here and can be persisted.
	 */
	private final boolean _isSearch;
}
