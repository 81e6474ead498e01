package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EdgeAuthToken;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationOwner;
import com.briviza.services.portfolio.operation.OperationOwnerDelegate;
import com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.PrimitiveUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Base of every versioned model object delivered by the entity delivery service. Holds the columns
 * all entity tables share, the read/write locks, the changed signal, persistence and the operation
 * owner bookkeeping.
 *
 * The id of a row is "&lt;Type&gt;::::&lt;selfHref&gt;", e.g. "Article::::/publication/p1/article/a1;version=3".
 * The class is concrete: ORMLite builds plain Entity objects holding only an id for the foreign
 * columns of UnversionedReference, and getType() then reads the type back from that id.
 */
public class Entity<T extends Entity> implements OperationOwner, Persistent {

	/**
	 * Separates the type prefix from the self href in an id.
	 */
	public static final String ID_DELIMITER = "::::";

	// Injected, so none of them can be used by a constructor.
	@Inject SignalFactory _signalFactory;
	@Inject BackgroundExecutor _executor;
	@Inject OperationFactory _operationFactory;
	@Inject EntityFactory _entityFactory;

	// /////////////
	// Columns
	// /////////////
	@DatabaseField(columnName = "id", id = true)
	protected String _id;

	@DatabaseField(columnName = "entityId")
	protected String _entityId;

	@DatabaseField(columnName = "publicationId")
	protected String _publicationId;

	@DatabaseField(columnName = "name")
	protected String _name;

	@DatabaseField(columnName = "version")
	protected String _version;

	@DatabaseField(columnName = "selfHref")
	protected String _selfHref;

	@DatabaseField(columnName = "latestVersionHref")
	protected String _latestVersionHref;

	@DatabaseField(columnName = "url")
	protected String _url;

	@DatabaseField(columnName = "published")
	protected Date _published;

	@DatabaseField(columnName = "created")
	protected Date _created;

	@DatabaseField(columnName = "modified")
	protected Date _modified;

	@DatabaseField(columnName = "isShell")
	protected boolean _isShell;

	@DatabaseField(columnName = "isSideloaded")
	protected boolean _isSideloaded;

	/**
	 * EdgeAuthToken is not Serializable, so the token is stored in four plain columns and the
	 * object is rebuilt from them on first use.
	 */
	@DatabaseField(columnName = "edgeAuthToken")
	private String _edgeAuthTokenValue;

	@DatabaseField(columnName = "edgeAuthTokenTimestamp")
	private long _edgeAuthTokenTimestamp;

	@DatabaseField(columnName = "edgeAuthTokenDuration")
	private long _edgeAuthTokenDuration;

	@DatabaseField(columnName = "edgeAuthTokenScope")
	private String _edgeAuthTokenScope;

	/**
	 * Kept so that invalidate() on the token handed out is seen by later callers. Guarded, like
	 * the four token columns, by _edgeAuthTokenLock, since getEdgeAuthToken builds it lazily.
	 */
	private EdgeAuthToken _edgeAuthToken = null;
	private final Object _edgeAuthTokenLock = new Object();

	// /////////////
	// State
	// /////////////

	/**
	 * One reentrant lock for the whole object: subclasses call super.updateWith while holding the
	 * write lock, and persist takes the read lock inside their own read lock.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * True when the row matches the object. Setters clear it, persist sets it again.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);

	/**
	 * True when the object must never be written.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	/**
	 * Serializes refresh() so only one refresh operation runs at a time.
	 */
	protected final Object _refreshLock = new Object();

	protected boolean _hasPostConstructed = false;

	/**
	 * Created in postConstruct, because the signal factory is injected after construction.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	// /////////////
	// Constructors
	// /////////////

	/**
	 * Used by ORMLite and the injection adapters; the columns are filled in afterwards.
	 */
	public Entity() {
	}

	/**
	 * Copies the shared values of a parsed descriptor. The id is built from getType() and the
	 * descriptor's selfHref.
	 */
	public Entity(EntityDescriptor desc) {
		_selfHref = desc.selfHref;
		_id = getType() + ID_DELIMITER + desc.selfHref;
		_entityId = desc.entityId;
		_publicationId = desc.publicationId;
		_name = desc.name;
		_version = desc.version;
		_url = desc.url;
		_published = desc.published;
		_created = desc.created;
		_modified = desc.modified;
		_isShell = PrimitiveUtils.safeAssign(desc.isShell);
		_isSideloaded = desc.isSideloaded;

		if (desc.links != null) {
			final LinkDescriptor latest = desc.links.get("latestVersion");
			if (latest != null) {
				_latestVersionHref = latest.href;
			}
		}

		if (desc.edgeAuthToken != null) {
			assignEdgeAuthToken(createEdgeAuthToken(desc));
		}
	}

	// /////////////
	// Lookup
	// /////////////

	/**
	 * Loads an entity by id, choosing the table from the type (as returned by getType()). A
	 * FilteredCollection is looked up through its unfiltered Collection. Unknown types and missing
	 * rows give null.
	 */
	public static Entity queryForId(String id, String type) throws SQLException {
		if (id == null || type == null) {
			return null;
		}

		if ("Article".equals(type)) {
			synchronized (Article.DATABASE_LOCK) {
				return Article.getDao().queryForId(id);
			}
		} else if ("Banner".equals(type)) {
			synchronized (Banner.DATABASE_LOCK) {
				return Banner.getDao().queryForId(id);
			}
		} else if ("DynamicBanner".equals(type)) {
			synchronized (DynamicBanner.DATABASE_LOCK) {
				return DynamicBanner.getDao().queryForId(id);
			}
		} else if ("Collection".equals(type)) {
			synchronized (Collection.DATABASE_LOCK) {
				return Collection.getDao().queryForId(id);
			}
		} else if ("FilteredCollection".equals(type)) {
			final Collection collection;
			synchronized (Collection.DATABASE_LOCK) {
				collection = Collection.getDao().queryForId(Collection.getCollectionIdFromFilteredCollectionId(id));
			}
			return (collection != null) ? collection.getOrCreateFilteredCollection(id) : null;
		} else if ("Layout".equals(type)) {
			synchronized (Layout.DATABASE_LOCK) {
				return Layout.getDao().queryForId(id);
			}
		} else if ("CardTemplate".equals(type)) {
			synchronized (CardTemplate.DATABASE_LOCK) {
				return CardTemplate.getDao().queryForId(id);
			}
		} else if ("Publication".equals(type)) {
			synchronized (Publication.DATABASE_LOCK) {
				return Publication.getDao().queryForId(id);
			}
		} else if ("SharedResource".equals(type)) {
			synchronized (SharedResource.DATABASE_LOCK) {
				return SharedResource.getDao().queryForId(id);
			}
		}

		DpsLog.e(DpsLogCategory.DATABASE, "Unable to query an Entity of unknown type %s: %s", type, id);
		return null;
	}

	// /////////////
	// Persistent
	// /////////////

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	/**
	 * Runs after injection. Subclasses call this first.
	 */
	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
	}

	/**
	 * Writes the row if something changed since the last write. The flag is set before the write
	 * and cleared again when the write fails, so a later persist retries it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
				synchronized (getDatabaseLock()) {
					try {
						getInternalDao().createOrUpdate((T) this);
					} catch (SQLException e) {
						_persisted.set(false);
						throw e;
					}
				}
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, hashCode());
			}
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Persists on the background executor. Failures are only logged.
	 */
	public void backgroundPersist() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", Entity.this);
				}
			}
		});
	}

	/**
	 * The DAO of the subclass's table. Every persisted subclass overrides this.
	 */
	protected Dao<T, String> getInternalDao() throws SQLException {
		throw new IllegalStateException("Method must be overridden by subclass.");
	}

	/**
	 * The lock held around writes to the subclass's table. Every persisted subclass overrides this.
	 */
	protected Object getDatabaseLock() {
		throw new IllegalStateException("Method must be overridden by subclass.");
	}

	// /////////////
	// Descriptors
	// /////////////

	/**
	 * Parses the JSON of this entity's type. Every subclass that can be refreshed overrides this.
	 */
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		throw new IllegalStateException("Method must be overridden by subclass.");
	}

	/**
	 * Applies the shared values of a descriptor of this same entity. The returned list is mutable,
	 * so subclasses append their own changes to it. The signal is dispatched after unlocking, and
	 * only when suppressChangeSignal is false. A new edge auth token is stored without being
	 * reported as a change.
	 */
	@SuppressWarnings("unchecked")
	public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		final List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		final T self = (T) this;

		_writeLock.lock();
		try {
			if (desc.entityId != null && !desc.entityId.equals(_entityId)) {
				changes.add(new PropertyChange<T>(self, "entityId", _entityId, desc.entityId, caller));
				_entityId = desc.entityId;
			}

			if (desc.publicationId != null && !desc.publicationId.equals(_publicationId)) {
				changes.add(new PropertyChange<T>(self, "publicationId", _publicationId, desc.publicationId, caller));
				_publicationId = desc.publicationId;
			}

			if (desc.name != null && !desc.name.equals(_name)) {
				changes.add(new PropertyChange<T>(self, "name", _name, desc.name, caller));
				_name = desc.name;
			}

			if (desc.version != null && !desc.version.equals(_version)) {
				changes.add(new PropertyChange<T>(self, "version", _version, desc.version, caller));
				_version = desc.version;
			}

			if (desc.url != null && !desc.url.equals(_url)) {
				changes.add(new PropertyChange<T>(self, "url", _url, desc.url, caller));
				_url = desc.url;
			}

			if (desc.published != null && !desc.published.equals(_published)) {
				changes.add(new PropertyChange<T>(self, "published", _published, desc.published, caller));
				_published = desc.published;
			}

			if (desc.created != null && !desc.created.equals(_created)) {
				changes.add(new PropertyChange<T>(self, "created", _created, desc.created, caller));
				_created = desc.created;
			}

			if (desc.modified != null && !desc.modified.equals(_modified)) {
				changes.add(new PropertyChange<T>(self, "modified", _modified, desc.modified, caller));
				_modified = desc.modified;
			}

			if (desc.isShell != null && desc.isShell.booleanValue() != _isShell) {
				changes.add(new PropertyChange<T>(self, "isShell", _isShell, desc.isShell, caller));
				_isShell = desc.isShell;
			}

			if (desc.links != null && desc.links.get("latestVersion") != null) {
				final String latestHref = desc.links.get("latestVersion").href;
				if (latestHref != null && !latestHref.equals(_latestVersionHref)) {
					changes.add(new PropertyChange<T>(self, "latestVersionHref", _latestVersionHref, latestHref, caller));
					_latestVersionHref = latestHref;
				}
			}

			if (desc.edgeAuthToken != null) {
				assignEdgeAuthToken(createEdgeAuthToken(desc));
			}

			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();

			if (!changes.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changes);
			}
		}

		return changes;
	}

	/**
	 * True when the descriptor describes this very version, i.e. its id would equal this one.
	 */
	public boolean isSame(EntityDescriptor desc) {
		return getId() != null && getId().equals(getType() + ID_DELIMITER + desc.selfHref);
	}

	/**
	 * True when the descriptor brings nothing that needs a new entity: the same version, or a
	 * non-shell entity with the same entity id and version. Subclasses widen this.
	 */
	public boolean isSimilar(EntityDescriptor desc) {
		return isSame(desc) || (!isShell() && desc.entityId != null && desc.entityId.equals(getEntityId())
				&& desc.version != null && desc.version.equals(getVersion()));
	}

	/**
	 * Starts a refresh from the delivery service, or returns the one already running.
	 */
	public EntityRefreshOperation refresh() {
		synchronized (_refreshLock) {
			final Operation<?> op = getCurrentStateChangingOperation();
			if (op instanceof EntityRefreshOperation) {
				return (EntityRefreshOperation) op;
			}

			final EntityRefreshOperation operation = _operationFactory.createEntityRefreshOperation(this);
			try {
				operation.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return operation;
		}
	}

	// /////////////
	// Accessors
	// /////////////

	public String getId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Subclasses return their constant. Here the type is read from the id prefix, which is all a
	 * placeholder loaded by ORMLite holds.
	 */
	public String getType() {
		final String id = _id;
		if (id == null) {
			return null;
		}
		final int index = id.indexOf(ID_DELIMITER);
		return (index < 0) ? null : id.substring(0, index);
	}

	public String getEntityId() {
		_readLock.lock();
		try {
			return _entityId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getName() {
		_readLock.lock();
		try {
			return _name;
		} finally {
			_readLock.unlock();
		}
	}

	public String getVersion() {
		_readLock.lock();
		try {
			return _version;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSelfHref() {
		_readLock.lock();
		try {
			return _selfHref;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * An unversioned entity without a latestVersion link (such as the shell publication built from
	 * the settings) is fetched at its own href.
	 */
	public String getLatestVersionHref() {
		_readLock.lock();
		try {
			return (_latestVersionHref == null && !isVersioned()) ? _selfHref : _latestVersionHref;
		} finally {
			_readLock.unlock();
		}
	}

	public String getUrl() {
		_readLock.lock();
		try {
			return _url;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getPublished() {
		_readLock.lock();
		try {
			return _published;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getCreated() {
		_readLock.lock();
		try {
			return _created;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getModified() {
		_readLock.lock();
		try {
			return _modified;
		} finally {
			_readLock.unlock();
		}
	}

	public Boolean isShell() {
		_readLock.lock();
		try {
			return _isShell;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isSideloaded() {
		_readLock.lock();
		try {
			return _isSideloaded;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Collections and publications are referenced through an UnversionedReference that follows
	 * their versions; every other entity is referenced by its versioned id.
	 */
	public boolean isVersioned() {
		return !(this instanceof Collection) && !(this instanceof Publication);
	}

	public EdgeAuthToken getEdgeAuthToken() {
		synchronized (_edgeAuthTokenLock) {
			if (_edgeAuthToken == null && _edgeAuthTokenValue != null) {
				_edgeAuthToken = new EdgeAuthToken(_edgeAuthTokenValue, _edgeAuthTokenTimestamp, _edgeAuthTokenDuration, _edgeAuthTokenScope);
			}
			return _edgeAuthToken;
		}
	}

	/**
	 * Stores the token and marks the row dirty; the caller persists.
	 */
	public void setEdgeAuthToken(EdgeAuthToken token) {
		assignEdgeAuthToken(token);
	}

	/**
	 * The publication reference this entity belongs to. A Publication returns its own reference,
	 * created if it does not exist yet. Others look theirs up by publicationId and, lacking one,
	 * use the application's publication.
	 */
	@SuppressWarnings("unchecked")
	public UnversionedReference<Publication> getPublication() {
		if (this instanceof Publication) {
			return _entityFactory.getOrCreateUnversionedReference(getEntityId(), (Publication) this);
		}

		final String publicationId = getPublicationId();
		if (publicationId == null) {
			return MainApplication.getPublication();
		}

		UnversionedReference<Publication> reference = null;
		synchronized (UnversionedReference.DATABASE_LOCK) {
			try {
				reference = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(publicationId);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the Publication reference %s", publicationId);
			}
		}
		return reference;
	}

	protected String getPublicationId() {
		_readLock.lock();
		try {
			return _publicationId;
		} finally {
			_readLock.unlock();
		}
	}

	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		return _changedSignal;
	}

	// /////////////
	// OperationOwner
	// /////////////

	public Map<String, Operation<?>> getCurrentOperations() {
		return _operationOwnerDelegate.getCurrentOperations();
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_operationOwnerDelegate.operationComplete(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}

	// /////////////
	// Object
	// /////////////

	/**
	 * Entities are equal when their ids are: ORMLite may hand out another instance of a row that is
	 * already loaded (for example the id-only object of a foreign column). The id is read without
	 * the lock, so comparing never waits for an update in progress. hashCode follows the id too, so
	 * such instances are one key in hash maps and sets.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Entity)) {
			return false;
		}
		final String id = _id;
		return id != null && id.equals(((Entity<?>) other)._id);
	}

	@Override
	public int hashCode() {
		final String id = _id;
		return id != null ? id.hashCode() : super.hashCode();
	}

	@Override
	public String toString() {
		return "[" + getClass().getSimpleName() + " " + getId() + " -- " + hashCode() + "]";
	}

	// /////////////
	// Helpers
	// /////////////

	/**
	 * The descriptor's timestamp and duration may be missing; they then count as 0.
	 */
	private static EdgeAuthToken createEdgeAuthToken(EntityDescriptor desc) {
		return new EdgeAuthToken(desc.edgeAuthToken, PrimitiveUtils.safeAssign(desc.edgeAuthTokenTimestamp),
				PrimitiveUtils.safeAssign(desc.edgeAuthTokenDuration), desc.edgeAuthTokenScope);
	}

	/**
	 * Copies the token into its columns and marks the row dirty when they change.
	 */
	private void assignEdgeAuthToken(EdgeAuthToken token) {
		synchronized (_edgeAuthTokenLock) {
			assignEdgeAuthTokenLocked(token);
		}
	}

	private void assignEdgeAuthTokenLocked(EdgeAuthToken token) {
		final boolean changed = (token == null) ? _edgeAuthTokenValue != null
				: !Objects.equal(token.token, _edgeAuthTokenValue) || token.timestamp != _edgeAuthTokenTimestamp
						|| token.duration != _edgeAuthTokenDuration || !Objects.equal(token.scope, _edgeAuthTokenScope);

		_edgeAuthToken = token;
		if (changed) {
			_edgeAuthTokenValue = (token == null) ? null : token.token;
			_edgeAuthTokenTimestamp = (token == null) ? 0 : token.timestamp;
			_edgeAuthTokenDuration = (token == null) ? 0 : token.duration;
			_edgeAuthTokenScope = (token == null) ? null : token.scope;
			_persisted.set(false);
		}
	}
}
