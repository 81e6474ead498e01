/*
 * A persistent join that ties one entity id to two versions of its content: the current one in use
 * and the latest one known. It also holds flags that decide whether a newer latest replaces
 * current without asking. Setters take the write lock, mark the row dirty through _persisted and
 * usually dispatch a PropertyChange list on _changedSignal; version changes also queue
 * backgroundPersist, which writes the row through the shared DAO on the injected executor.
 * Instances rebuilt from the database start with partly loaded versions, which getCurrent and
 * getLatest reload once by id. postConstruct must run before any change is signalled, because it
 * creates the signal, and update checks run as operations tracked by the owner delegate.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationOwner;
import com.briviza.services.portfolio.operation.OperationOwnerDelegate;
import com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class UnversionedReference<T extends Entity> implements OperationOwner, Persistent {

	/**
	 * @uml.property  name="_persistenceManager"
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao call and reused by every instance after that.
	 */
	static Dao<UnversionedReference, String> _dao = null;

	public static Dao<UnversionedReference, String> getDao() throws SQLException {
		// The static _persistenceManager must already be injected, or this first call has no
		// manager to build the DAO from.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(UnversionedReference.class);
		}
		return _dao;
	}

	/**
	 * Shared by all instances, so persist runs at most one createOrUpdate at a time across the
	 * whole class.
	 */
	public static final Object DATABASE_LOCK = new Object();

	/**
	 * @uml.property  name="_changedSignal"
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;

	/**
	 * @uml.property  name="_executor"
	 * @uml.associationEnd  readOnly="true"
	 */
	@Inject
	BackgroundExecutor _executor;

	/**
	 * @uml.property  name="_operationFactory"
	 * @uml.associationEnd  readOnly="true"
	 */
	@Inject
	OperationFactory _operationFactory;

	/**
	 * @uml.property  name="_signalFactory"
	 * @uml.associationEnd  readOnly="true"
	 */
	@Inject
	SignalFactory _signalFactory;

	/**
	 * Stored next to tryAutoUpdate; the visibility flag and the expiry timestamp below have no
	 * column, so after a reload they fall back to false and -1.
	 */
	@DatabaseField(columnName = "forceAutoUpdate") private boolean _forceAutoUpdate;
	private boolean _tryAutoVisibilityUpdate;
	private long _visibilityExpireTimestamp;

	/**
	 * Read by shouldPostConstruct so that postConstruct is done once per instance.
	 */
	private boolean _hasPostConstructed = false;

	/**
	 * @uml.property  name="_forceAutoUpdate"
	 */
	{ _forceAutoUpdate = false; }
	{ _tryAutoVisibilityUpdate = false; }
	{ _visibilityExpireTimestamp = -1; }

	/**
	 * @uml.property  name="_lock"
	 * @uml.associationEnd  readOnly="true"
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	/**
	 * @uml.property  name="_readLock"
	 * @uml.associationEnd  readOnly="true"
	 */
	protected final Lock _readLock = _lock.readLock();
	/**
	 * @uml.property  name="_writeLock"
	 * @uml.associationEnd  readOnly="true"
	 */
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * @uml.property  name="_hasLoadedCurrent"
	 * @uml.associationEnd  readOnly="true"
	 */
	private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);

	/**
	 * @uml.property  name="_hasLoadedLatest"
	 * @uml.associationEnd  readOnly="true"
	 */
	private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);

	/**
	 * @uml.property  name="_persisted"
	 * @uml.associationEnd  readOnly="true"
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * @uml.property  name="_unpersisted"
	 * @uml.associationEnd  readOnly="true"
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	/**
	 * @uml.property  name="_operationOwnerDelegate"
	 * @uml.associationEnd  readOnly="true"
	 */
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
	/**
	 * @uml.property  name="_updateCheckLock" readOnly="true"
	 */
	protected final Object _updateCheckLock = new Object();

	/**
	 * False only for a Collection whose isSearch is true; persist never writes such a reference.
	 */
	private final boolean _shouldPersist;

	/**
	 * @uml.property  name="_id"
	 */
	@DatabaseField(columnName = "entityId", id = true)
	protected String _id;

	/**
	 * @uml.property  name="_currentVersion"
	 */
	@DatabaseField(columnName = "currentVersion", foreign = true)
	private T _currentVersion;

	/**
	 * @uml.property  name="_latestVersion"
	 */
	@DatabaseField(columnName = "latestVersion", foreign = true)
	private T _latestVersion;

	/**
	 * @uml.property  name="_tryAutoUpdate"
	 */
	@DatabaseField(columnName = "tryAutoUpdate")
	private boolean _tryAutoUpdate;

	/**
	 * Used when rows are loaded from the database. The object starts clean in _persisted, the
	 * version fields hold only what the foreign columns gave, and both load flags stay false, so
	 * getCurrent and getLatest fetch full entities on first use.
	 */
	UnversionedReference() {
		_persisted.set(true);
		_shouldPersist = true;
	}

	/**
	 * A new reference points both versions at the same content and counts them as loaded;
	 * _persisted stays false, so the first persist writes the row.
	 */
	public UnversionedReference(String entityId, T content) {
		_id = entityId;
		_currentVersion = content;
		_latestVersion = content;
		_tryAutoUpdate = false;
		_forceAutoUpdate = false;
		_tryAutoVisibilityUpdate = false;
		_shouldPersist = assignShouldPersist();
		_hasLoadedCurrent.set(true);
		_hasLoadedLatest.set(true);
	}

	/**
	 * Example: a Collection with isSearch true gives false; any other content, including null,
	 * gives true.
	 */
	private boolean assignShouldPersist() {
		return ! (_currentVersion instanceof Collection) || !((Collection)_currentVersion).isSearch();
	}

	/**
	 * @return
	 * @uml.property  name="_id"
	 */
	public String getEntityId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	public T getCurrent() {
		// Locking on the flag makes the reload happen at most once when threads race; getAndSet
		// marks it done before the query, so after a failed query the partly loaded object stays
		// and is not fetched again.
		synchronized(_hasLoadedCurrent) {
			if (!_hasLoadedCurrent.getAndSet(true)) {
				if (_currentVersion != null) {
					try {
						// Replaces the partly loaded foreign object with the full entity fetched
						// by its id and type.
						_currentVersion = (T) Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the current version from Database");
					}
				}
			}
		}
		_readLock.lock();
		try {
			return _currentVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public T getLatest() {
		synchronized(_hasLoadedLatest) {
			// The same one-time reload as getCurrent, here for the latest version.
			if (!_hasLoadedLatest.getAndSet(true)) {
				if (_latestVersion != null) {
					try {
						_latestVersion = (T) Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest version from Database");
					}
				}
			}
		}
		_readLock.lock();
		try {
			return _latestVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean shouldTryAutoUpdate() {
		_readLock.lock();
		try {
			return _tryAutoUpdate;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @param shouldTryAutoUpdate
	 * @uml.property  name="_tryAutoUpdate"
	 */
	public void setTryAutoUpdate(boolean shouldTryAutoUpdate) {
		// The signal is sent after the write lock is released. Because the value was flipped, the
		// old value is !shouldTryAutoUpdate.
		boolean fire = false;
		_writeLock.lock();
		try {
			// Only a real change dirties the row and fires; setting the same value again does
			// nothing.
			if (_tryAutoUpdate != shouldTryAutoUpdate) {
				_tryAutoUpdate = shouldTryAutoUpdate;
				fire = true;

				// Changing this value means the persisted object is dirty
				_persisted.set(false);
			}

		} finally {
			_writeLock.unlock();
		}

		if (fire) {
			_changedSignal.dispatch(PropertyChange.createList(this
					, "tryAutoUpdate"
					, !shouldTryAutoUpdate
					, shouldTryAutoUpdate));
		}
	}

	public boolean shouldForceAutoUpdate() {
		_readLock.lock();
		try {
			return _forceAutoUpdate;
		} finally {
			_readLock.unlock();
		}
	}

	public void setForceAutoUpdate(boolean shouldForceAutoUpdate) {
		final T current = getCurrent();
		// Sideloaded current content keeps its flag unchanged, while null or non-sideloaded
		// content takes the value. No signal is sent and no background persist is queued here.
		if (current == null || !current.isSideloaded()) {
			_writeLock.lock();
			_forceAutoUpdate = shouldForceAutoUpdate;
			_persisted.set(false);
			_writeLock.unlock();
		}
	}

	public boolean shouldTryAutoVisibilityUpdate() {
		_readLock.lock();
		try {
			return _tryAutoVisibilityUpdate;
		} finally {
			_readLock.unlock();
		}
	}

	public void setTryAutoVisibilityUpdate(boolean shouldTryAutoVisibilityUpdate) {
		// Marks the row dirty even when the value is unchanged, and sends no signal.
		_writeLock.lock();
		_tryAutoVisibilityUpdate = shouldTryAutoVisibilityUpdate;

		// Changing this value means the persisted object is dirty
		_persisted.set(false);
		_writeLock.unlock();
	}

	/**
	 * @return
	 * @uml.property  name="_changedSignal"
	 */
	public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal() {
		return _changedSignal;
	}

	public boolean canUpdate() {
		// Compares with equals; a new reference starts with both versions as the same object, so
		// it reports false until setLatest stores a different one.
		return !getCurrent().equals(getLatest());
	}

	public long getVisibilityExpireTimestamp() {
		_readLock.lock();
		try {
			// Stays at -1 until setVisibilityExpireTimestamp is called.
			return _visibilityExpireTimestamp;
		} finally {
			_readLock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	public void update(boolean userAcknowledged) {
		// A user acknowledgement or content other than a FilteredCollection always proceeds. A
		// FilteredCollection proceeds on its own only when its pin state is NONE.
		if ((userAcknowledged)
			|| !(_currentVersion instanceof FilteredCollection)
			|| ((FilteredCollection)_currentVersion).isPinStateSet(FilteredCollection.PinState.NONE)){
			// The write lock is reentrant, so setLatest can call this method while it already
			// holds the lock.
			_writeLock.lock();
			try {
				if (canUpdate()) {
					T oldValue = _currentVersion;
					// Promotes latest to current; both fields then point at the same object, so
					// canUpdate turns false.
					_currentVersion = _latestVersion;

					// Changing the current version means the persisted object is dirty
					_persisted.set(false);

					// This signal is dispatched while the write lock is still held, so listeners
					// run under it.
					_changedSignal.dispatch(PropertyChange.createList(this
							, "currentVersion"
							, oldValue
							, _currentVersion));

					backgroundPersist();
				}
			} finally {
				_writeLock.unlock();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void setLatest(T version) {
		_writeLock.lock();
		try {
			// A version counts as new when equals says it differs or when its self href differs,
			// so an equal version with a changed href still replaces the old one.
			if (!version.equals(getLatest())
				|| !java.util.Objects.equals(version.getSelfHref(), getLatest().getSelfHref())) {
				T oldValue = getLatest();
				_latestVersion = version;

				// Changing the latest version means the persisted object is dirty
				_persisted.set(false);

				// When the stored current is only a shell and the new latest is not, current is
				// filled in at once whatever the auto-update flags say, and the flags are cleared.
				if (!getLatest().isShell() && getCurrent().isShell()) {
					T oldCurrent = _currentVersion;
					_currentVersion = _latestVersion;
					setUpdateCompleted();
					_changedSignal.dispatch(PropertyChange.createList(this
							, "currentVersion"
							, oldCurrent
							, _currentVersion));
				} else if (_tryAutoVisibilityUpdate || _forceAutoUpdate
					|| (!(_currentVersion instanceof SharedResource) && _tryAutoUpdate)) {
					// Any auto-update flag promotes the new latest at once, but tryAutoUpdate
					// alone does not apply to SharedResource content. The flags are cleared first,
					// and update(true) skips the pin-state check.
					setUpdateCompleted();
					update(true);
				} else {
					// Without auto-update only latestVersion changes, and a later update call can
					// adopt it.
					_changedSignal.dispatch(PropertyChange.createList(this
							, "latestVersion"
							, oldValue
							, _latestVersion));
				}
				// update(true) may already have queued a persist; the second run finds the row
				// clean and skips the write unless something changed in between.
				backgroundPersist();
			}
		} finally {
			_writeLock.unlock();
		}
	}

	public void setVisibilityExpireTimestamp(long expireTimestamp) {
		_writeLock.lock();
		// Not marked dirty and not signalled, since the timestamp has no column.
		_visibilityExpireTimestamp = expireTimestamp;
		_writeLock.unlock();
	}

	public EntityUpdateCheckOperation checkForUpdate() {
		return checkForUpdate(false, false);
	}

	public EntityUpdateCheckOperation checkForUpdate(boolean isTopLevelCollection, boolean forceVisibilityCheck) {
		// Holding _updateCheckLock makes the check and the create one step, so callers at the same
		// time share one update check instead of starting two.
		synchronized (_updateCheckLock) {
			Map<String, Operation<?>> ops = getCurrentOperations();
			for (Operation<?> op : ops.values()) {
				// Any registered EntityUpdateCheckOperation is reused, whatever its kind, and the
				// two flags passed in are then ignored.
				if (op instanceof EntityUpdateCheckOperation) {
					return (EntityUpdateCheckOperation) op;
				}
			}

			Operation<?> op = null;
			// The factory method depends on the type of the current content; only the collection
			// variant takes the two flags.
			if (getCurrent() instanceof Publication) {
				op = _operationFactory.createPublicationUpdateCheckOperation(
					(UnversionedReference<Publication>) this);
			} else if (getCurrent() instanceof FilteredCollection) {
				op = _operationFactory.createCollectionUpdateCheckOperation(
					(UnversionedReference<FilteredCollection>) this, isTopLevelCollection, forceVisibilityCheck);
			} else {
				op = _operationFactory.createEntityUpdateCheckOperation(this);
			}
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return (EntityUpdateCheckOperation) op;
		}
	}

	public EntityUpdateCheckOperation checkForVisibility() {
		synchronized (_updateCheckLock) {
			// Only FilteredCollection content gets a visibility check; other content returns null.
			// resume is called on a reused operation and on a new one alike.
			if (getCurrent() instanceof FilteredCollection) {
				EntityUpdateCheckOperation op =
					getOrCreateCollectionVisibilityCheckOperation();
				op.resume();
				return op;
			}
			return null;
		}
	}

	private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation() {
		// Taking _updateCheckLock again from checkForVisibility is allowed because Java monitors
		// are reentrant.
		synchronized(_updateCheckLock) {
			Map<String, Operation<?>> ops = getCurrentOperations();
			for (Operation<?> op : ops.values()) {
				if (op instanceof EntityUpdateCheckOperation) {
					return (EntityUpdateCheckOperation) op;
				}
			}

			// The new operation is returned without being started; checkForVisibility resumes it.
			EntityUpdateCheckOperation op =
				_operationFactory.createCollectionVisibilityCheckOperation(
					(UnversionedReference<FilteredCollection>) this);
			return op;
		}
	}

	public void setUpdateCompleted() {
		_writeLock.lock();
		try {
			// Clears all three auto-update flags; only the two stored flags send a signal and
			// dirty the row, each reporting true as the old value.
			if (_tryAutoUpdate) {
				_tryAutoUpdate = false;
				_changedSignal.dispatch(PropertyChange.createList(this
						, "tryAutoUpdate"
						, true
						, _tryAutoUpdate));
				_persisted.set(false);
			}
			if (_forceAutoUpdate) {
				_forceAutoUpdate = false;
				_changedSignal.dispatch(PropertyChange.createList(this
						, "forceAutoUpdate"
						, true
						, _forceAutoUpdate));
				_persisted.set(false);
			}
			if (_tryAutoVisibilityUpdate) {
				_tryAutoVisibilityUpdate = false;
			}
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		// Creates the change signal that every dispatching setter uses, so this must run before
		// them.
		_changedSignal = _signalFactory.createSignal();
		// silentPut registers this instance in the DAO's object cache under its id, so later
		// lookups by id return this same object; the cache must be a ModelObjectCache for the cast
		// to hold.
		try {
			((ModelObjectCache)getDao().getObjectCache()).silentPut(
					UnversionedReference.class, getEntityId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"Failed to add an UnversionedReference to the ModelObjectCache");
		}
		// A newly built reference has _persisted false and gets written; one loaded from the
		// database is already clean, so the write is skipped.
		backgroundPersist();
	}

	@Override
	public void persist() throws SQLException {

		// Search collections skip persistence entirely and leave _persisted as it was.
		if (_shouldPersist) {
			_readLock.lock();
			try {
				// The row is marked clean before the write and dirty again when createOrUpdate
				// fails, so a later persist retries it. The read lock
				// keeps setters, which need the write lock, from changing fields mid-write. A set
				// _unpersisted blocks all writes.
				if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
					synchronized (DATABASE_LOCK) {
						try {
							getDao().createOrUpdate(this);
						} catch (SQLException e) {
							_persisted.set(false);
							throw e;
						}
					}
					// Logged only after createOrUpdate succeeds.
					DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted."
							, this.getClass().getSimpleName()
							, _id
							, hashCode());
				}
			} finally {
				_readLock.unlock();
			}
		}
	}

	public void backgroundPersist() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				// Errors are logged, not rethrown, because no caller waits on the result; persist
				// has already marked the row dirty again, so a later call retries it.
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e
							, "Unable to persist content [%s]"
							, UnversionedReference.this);
				}
			}
		});
	}

	public Map<String, Operation<?>> getCurrentOperations() {
		// The update-check methods scan this map for an EntityUpdateCheckOperation that is already
		// running.
		return _operationOwnerDelegate.getCurrentOperations();
	}

	/**
	 * @see com.briviza.services.portfolio.operation.OperationOwner#getCurrentStateChangingOperation()
	 */
	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	/**
	 * @see com.briviza.services.portfolio.operation.OperationOwner#registerOperation(com.briviza.services.portfolio.operation.Operation)
	 */
	@Override
	public void registerOperation(Operation<?> operation) {
		_operationOwnerDelegate.registerOperation(operation);
	}

	/**
	 * @see com.briviza.services.portfolio.operation.OperationOwner#operationComplete(com.briviza.services.portfolio.operation.Operation)
	 */
	@Override
	public void operationComplete(Operation<?> operation) {
		_operationOwnerDelegate.operationComplete(operation);
	}

	/**
	 * @see com.briviza.services.portfolio.operation.OperationOwner#validateKey(com.briviza.services.portfolio.utils.ModificationKey)
	 */
	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}

}
