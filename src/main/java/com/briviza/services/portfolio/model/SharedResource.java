package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.model.vo.SharedResourceDescriptor;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.download.SharedResourceDownloadOperation;
import com.briviza.services.portfolio.operation.download.SharedResourceJsonDownloadOperation;
import com.briviza.services.portfolio.operation.download.SharedResourceJsonParseOperation;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Persisted through the ORMLite DAO from getDao(); all instances share one DAO and one
 * DATABASE_LOCK.
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent {
    @Inject
    static PersistenceManager _persistenceManager;
    @Inject
    static SignalFactory _signalFactory;
    /**
     * Created lazily by getDao() on first use.
     */
    static Dao<SharedResource, String> _dao = null;
    /**
     * One lock object shared by every instance, handed to Entity through getDatabaseLock().
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * The last access time of this item
     */
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;

    /**
     * The temporary files root
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot  = null;

    /**
     * A local unique identifier used to name the local root directories
     */
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    /**
     * The installed files root
     */
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * Bit mask of the DownloadPart flags that are set
     */
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;

    /**
     * Getters take the read lock and setters take the write lock, so readers never see a
     * half-applied update.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * A lock object used to synchronize access to the state-changing Operations we will
     * create/retrieve.
     */
    private final Object _stateChangingOperationLock = new Object();

    /**
     * Contain the serialized manifest.json descriptor
     */
    private ManifestJsonDescriptor _manifestJson = null;

    /**
     * Cached pointer to the link directory in download location.
     */
    private volatile File _symbolicLinkTo = null;

    /**
     * Built from the static _signalFactory, so static injection must run before any instance is
     * constructed or this initializer throws.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal =
            _signalFactory.createSignal();

    /**
     * Returns the DAO for SharedResource, creating it on first use.
     *
     * @return
     * @throws java.sql.SQLException
     */
    public static Dao<SharedResource, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
        }
        return _dao;
    }


    /**
     * No-arg constructor used by the inject adapter, and so by the DAO, when loading rows.
     */
    SharedResource() {}

    /**
     * parse the appropriate set of attributes and create the resource
     * @param desc
     */
    public SharedResource(SharedResourceDescriptor desc) {
        super(desc);

        // A fresh random id per resource, so each one gets its own install and temp directories.
        _localStorageId = UUID.randomUUID().toString();

        File extDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if (extDir == null) {
            extDir = MainApplication.getAppContext().getFilesDir();
        }
        _root = new File(extDir, _localStorageId);

        // Falls back to the internal cache dir because getExternalCacheDir returns null when
        // external storage is unavailable.
        File tmpDir = MainApplication.getAppContext().getExternalCacheDir();
        if (tmpDir == null){
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            tmpDir = MainApplication.getAppContext().getCacheDir();
        }
        _tempRoot = new File(tmpDir, _localStorageId);
        _manifestJsonHref = desc.selfHref;
        _lastModified = desc.lastModified;

    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Puts this instance into the DAO's object cache under its id. A failure is only logged
        // and construction still completes.
        try {
            ((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(SharedResource.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an SharedResource to the ModelObjectCache");
        }
    }
    /**
     * Property. The href of the manifest.json of this SharedResource.
     */
    @DatabaseField(columnName = "manifestJsonHref")
    protected String _manifestJsonHref;

    @Override
    public String getType() {
        return "SharedResource";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Not implemented
        return null;
    }

    /**
     * Property. The last-modified value of the SharedResource.
     */
    @DatabaseField(columnName = "lastModified")
    private String _lastModified;

    /**
     * Set the description for the SharedResource.
     *
     * @param manifestJson
     */
    public void setManifestJson(ModificationKey key, Object instigator, ManifestJsonDescriptor manifestJson) {
        // Throws before taking the lock, so a bad key never changes state or fires the signal.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<SharedResource>> changed = new ArrayList<>();
        _writeLock.lock();
        try {
            // Compares references, so an equal but distinct descriptor still counts as a change.
            // _manifestJson is not a database field, so _persisted is left alone.
            if (manifestJson != _manifestJson) {
                changed.add(new PropertyChange<>(this, "manifestJson", _manifestJson, manifestJson, instigator));
                _manifestJson = manifestJson;
            }
        } finally {
            _writeLock.unlock();
        }
        // Dispatched after unlocking, so listeners never run while this thread holds the write
        // lock.
        if (!changed.isEmpty()) {
            _changedSignal.dispatch(changed);
        }
    }

    /**
     * Get the description of the SharedResource.
     *
     * @return
     */
    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();
        try {
            return _manifestJson;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<SharedResource, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return SharedResource.DATABASE_LOCK;
    }


    /**
     * Get the href leading to this SharedResource.
     *
     * @return
     */
    public String getManifestJsonHref() {
        _readLock.lock();
        try {
            return _manifestJsonHref;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        } finally {
            _readLock.unlock();
        }
    }


    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Only the JSON_RESOURCES bit (4) counts. Flags of 2 (JSON alone) are not installed; 6 is.
     */
    public boolean isInstalled() {
        _readLock.lock();
        try {
            return (_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True only if every listed flag part is set. With flags 6, isDownloaded(JSON, JSON_RESOURCES)
     * is true and isDownloaded(DOWNLOAD_INITIATED) is false. NOTHING returns true at once when no
     * flag is set.
     */
    public boolean isDownloaded(DownloadPart... parts) {
        _readLock.lock();
        try {
            // The check sits inside the try, so the read lock is still released when it throws.
            if (parts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }
            for (DownloadPart p : parts) {
                switch (p) {
                    case NOTHING:
                        if (_downloadFlags == 0) {
                            return true;
                        }
                        return false;
                    case JSON_RESOURCES:
                    case DOWNLOAD_INITIATED:
                    case JSON:
                    case PURGE_IN_PROGRESS:
                        if ((_downloadFlags & p.mask) != 0) {
                            continue;
                        } else {
                            return false;
                        }
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + p);
                }
            }

            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Parts are applied in the order given, so setDownloaded(JSON, NOTHING) ends at 0 while
     * setDownloaded(NOTHING, JSON) ends at 2.
     */
    public void setDownloaded(ModificationKey key, DownloadPart... parts) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            int preUpdate = _downloadFlags;
            for (DownloadPart p : parts) {
                switch (p) {
                    case NOTHING:
                        // cannot be cumulated with any other flag, resets to zero
                        _downloadFlags = p.mask;
                        break;
                    case DOWNLOAD_INITIATED:
                       _downloadFlags = p.mask;
                    case PURGE_IN_PROGRESS:
                        // cannot be cumulated with any other flag
                       _downloadFlags = p.mask;
                        break;
                    // These parts accumulate, but a pending purge is cleared first. Flags 8 plus
                    // JSON gives 2, not 10; flags 2 plus JSON_RESOURCES gives 6.
                    case JSON_RESOURCES:
                    case JSON:
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        _downloadFlags |= p.mask;
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + p);
                }
            }
            // Marks the row dirty only when the mask actually changed, so repeating a call causes
            // no extra write.
            if (preUpdate != _downloadFlags) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Return the directory in the external files dir named after the local storage id.
     *
     * @return the cached directory, created on first call.
     */
    public File getSymbolicLinkTo() {
        _readLock.lock();
        try {
            // Resolves to the same path given to _root in the constructor, provided
            // getExternalFilesDir returns the same directory. The result is cached in a volatile
            // field.
            if (_symbolicLinkTo == null) {
                String sharedResourceFolderName = getLocalStorageId();
                File extDir = MainApplication.getAppContext().getExternalFilesDir(null);
                if (extDir == null) {
                    extDir = MainApplication.getAppContext().getFilesDir();
                }
                _symbolicLinkTo = new File(extDir, sharedResourceFolderName);
            }
            return _symbolicLinkTo;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the lastModified
     */
    public String getLastModified() {
        _readLock.lock();
        try {
            return _lastModified;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @param lastModified the lastModified to set
     */
    public void setLastModified(String lastModified) {
        _writeLock.lock();
        try {
            // lastModified must not be null, because equals is called on it. The row is marked
            // dirty only when the value differs.
            if (!lastModified.equals(_lastModified)) {
                _lastModified = lastModified;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }


    /**
     * Sets the entityId field. Will be ignored if already set
     *
     * @param entityId
     */
    public void setEntityId(String entityId) {
        _writeLock.lock();
        try {
            // Write-once: later calls are ignored after a value is set. Passing null while unset
            // still marks the row dirty.
            if (_entityId == null) {
                _entityId = entityId;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Set the href for the latest version of the SharedResource.
     *
     * @param latestVersionHref
     */
    public void setLatestVersionHref(String latestVersionHref) {
        _writeLock.lock();
        try {
            // latestVersionHref must not be null, because equals is called on it.
            if (!latestVersionHref.equals(_latestVersionHref)) {
                _latestVersionHref = latestVersionHref;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Get the SharedResourceJsonDownloadOperation. If the operation is already created,
     * return it, otherwise, create one specific for the current instance.
     *
     * @return
     * @throws IOException
     */
    public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(Collection ownedBy, DynamicContent descendant) throws IOException {
        // Held across the type check and the creation, so two callers on this instance cannot
        // interleave between them. An existing operation is reused only if it has the requested
        // type.
        synchronized (_stateChangingOperationLock) {
            Operation op = getCurrentStateChangingOperation();
            if (op instanceof SharedResourceJsonDownloadOperation) return (SharedResourceJsonDownloadOperation)op;
            op = _operationFactory.createSharedResourceJsonDownloadOperation(ownedBy, descendant, this);
            return (SharedResourceJsonDownloadOperation)op;
        }
    }

    /**
     * Get the SharedResourceJsonParseOperation. If the operation is already created,
     * return it, otherwise, create one specific for the current instance.
     *
     * @return
     */
    public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation() {
        synchronized (_stateChangingOperationLock) {
            Operation op = getCurrentStateChangingOperation();
            if (op instanceof SharedResourceJsonParseOperation) return (SharedResourceJsonParseOperation)op;
            op = _operationFactory.createSharedResourceJsonParseOperation(this);
            return (SharedResourceJsonParseOperation)op;
        }
    }

    /**
     * Get the SharedResourceDownloadOperation. If the operation is already created,
     * return it, otherwise, create one specific for the current instance.
     *
     * @return
     * @throws IOException
     */
    public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws IOException {
        synchronized (_stateChangingOperationLock) {
            Operation op = getCurrentStateChangingOperation();
            if (op instanceof SharedResourceDownloadOperation) return (SharedResourceDownloadOperation)op;
            op = _operationFactory.createSharedResourceDownloadOperation(this, listener);
            return (SharedResourceDownloadOperation)op;
        }
    }


    /**
     * Returns a human readable view for debugging: [SharedResource + id + hashcode]
     *
     * @return String representation
     */
    @Override
    public String toString() {
        // The hash code tells apart distinct instances that share an id.
        return "["+ SharedResource.class.getSimpleName() + " " + getId() +
                " -- " + this.hashCode() + "]";
    }

    /**
     * Sets the time we last accessed e.g. the Entity this Downloadable represents. This is NOT
     * updated on modifications, only on actual user access.
     *
     * @param lastAccessedTime
     */
    @Override
    public void setLastAccessedTime(ModificationKey key, long lastAccessedTime) {
        // Same key rule as the other guarded setters; the row is marked dirty only when the time
        // changes.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            if (_lastAccessedTime != lastAccessedTime) {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }
    /**
     * Gets the time we last accessed e.g. the Entity this Downloadable represents. This is NOT
     * updated on modifications, only on actual user access.
     */
    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Each part except NOTHING is a distinct bit, so the parts combine in _downloadFlags. NOTHING
     * (0) means no bit is set.
     */
    public enum DownloadPart {
        /**
         * A part for the flag when nothing is installed yet
         */
        NOTHING(0),
        /**
         * Means a download has been started
         */
        DOWNLOAD_INITIATED(1),
        /**
         * Indicates the JSON has been downloaded and processed
         */
        JSON(2),
        /**
         * Indicates the entire resource has been downloaded
         */
        JSON_RESOURCES(4),
        /**
         * Only ever found in isolation, indicates a purge is in progress
         */
        PURGE_IN_PROGRESS(8);

        public final int mask;

        DownloadPart(int byteMask) {
            mask = byteMask;
        }
    }
}
