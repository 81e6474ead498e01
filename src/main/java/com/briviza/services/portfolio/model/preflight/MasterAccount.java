/*
 * ORMLite-mapped account holding a title, permissions and a list of preflight publications, stored
 * through a lazily created DAO. postConstruct puts the instance in the model cache and subscribes
 * to each publication's logo signal. A logo change clears the persisted flag, so the next persist
 * writes the row again while unchanged calls skip the database. backgroundPersist runs persist on
 * the injected executor and logs failures.
 */
package com.briviza.services.portfolio.model.preflight;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount> {

	/**
	 * Set by getDao on first use and returned unchanged by later calls.
	 */
	static Dao<MasterAccount, String> _dao = null;

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Held by persist around the DAO write, so writes made through persist on any MasterAccount
	 * are serialized.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<MasterAccount, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(MasterAccount.class);
		}
		return _dao;
	}

	@Inject
	BackgroundExecutor _executor;
	
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	private boolean _hasPostConstructed = false;
	
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	/**
	 * Clears _persisted when a publication's logo changes; the dispatched value is ignored.
	 */
	private final Signal.Handler<String> _publicationsChangedHandler = new Signal.Handler<String>() {
		@Override
		public void onDispatch(final String logoUrl) {
			_persisted.set(false);
		}
	};

	@DatabaseField(columnName = "id", id = true)
	private String _id;

	@DatabaseField(columnName = "title")
	private String _title;

	@DatabaseField(columnName = "permissions", dataType=DataType.SERIALIZABLE)
	private ArrayList<String> _permissions;

	@DatabaseField(columnName = "publications", dataType=DataType.SERIALIZABLE)
	private ArrayList<PreflightPublication> _publications;

	public MasterAccount() {
	}

	public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
		_id = id;
		_title = title;
		_permissions = permissions;
		_publications = publications;
	}

	public String getTitle() {
		return _title;
	}

	public List<String> getPermissions() {
		return _permissions;
	}

	public List<PreflightPublication> getPublications() {
		return _publications;
	}

	@Override
	public void postConstruct() {
		// Set first, so shouldPostConstruct returns false even if the cache put below fails.
		_hasPostConstructed = true;
		try {
			((ModelObjectCache) MasterAccount.getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
		}
		// A null publication list throws NullPointerException here, after the cache put.
		for (PreflightPublication pub : _publications) {
			pub.getLogoChangedSignal().add(_publicationsChangedHandler);
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	@Override
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			// getAndSet lets only one caller claim the write: two calls with no change between
			// them write once, and a logo change resets the flag so the next call writes again.
			// Once _unpersisted is set, nothing is written.
			if(!_persisted.getAndSet(true) && !_unpersisted.get()) {
				synchronized(DATABASE_LOCK) {
					try {
						MasterAccount.getDao().createOrUpdate(this);
					} catch (SQLException e) {
						// Reset so a later persist retries instead of treating the failed write as
						// done.
						_persisted.set(false);
						throw e;
					}
				}
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", this.getClass().getSimpleName(), _id, hashCode());
			}	
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns at once; an SQLException from persist is logged, not passed to the caller.
	 */
	public void backgroundPersist() {
		_executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					persist();
				} 
				catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", MasterAccount.this);
				}
			}
		});
	}
	
	/**
	 * Case-insensitive order by title; a null title on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(MasterAccount another) {
		return _title.compareToIgnoreCase(another._title);
	}
}
