/*
 * Persistent join row that ties one DynamicContent to one shared resource reference, stored
 * through ORMLite annotations with the pair kept unique. shouldPostConstruct reports whether
 * postConstruct still has to run. postConstruct needs the injected helpers, so injection must come
 * first; it fills the symbolic-link file and creates the change signal. getSharedResource replaces
 * the stored reference with a row read by id on its first call, and the read lock guards the
 * returned fields. Operation tracking is handed to a delegate.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationOwner;
import com.briviza.services.portfolio.operation.OperationOwnerDelegate;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * This class maintains the mapping between {@link DynamicContent} and {@link SharedResource}s.
 */
public abstract class DynamicContentSharedResource implements OperationOwner, Persistent {

    @Inject
    SignalFactory _signalFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SharedResourceUtils _sharedResourceUtils;

    /**
     * Set by postConstruct so shouldPostConstruct answers false afterwards; it is not a column, so
     * every loaded instance starts false.
     */
    private boolean _hasPostConstructed = false;

    /* Domain Fields */
    @DatabaseField(generatedId = true)
    private int _id;
    
    /**
     * Only the public constructor sets this, because it has no column; on a loaded row it stays
     * null.
     */
    private Resource _resource = null;

    /**
     * Stored as a serialized File in one column, so a loaded row keeps the path saved with it.
     */
    @DatabaseField(columnName="symbolicLinkFrom", dataType=DataType.SERIALIZABLE)
    private File _symbolicLinkFrom = null;
    
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    protected final AtomicBoolean _hasLoadedDynamicContent = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);

    /**
     * uniqueCombo on both foreign columns allows each DynamicContent and shared resource pair at
     * most once; only the dynamicContent column is indexed.
     */
    @DatabaseField(columnName = "dynamicContent", foreign = true, index = true, uniqueCombo = true)
    protected DynamicContent _dynamicContent;
    @DatabaseField(columnName = "sharedResource", foreign = true, uniqueCombo = true)
    private UnversionedReference<SharedResource> _sharedResource;

    /**
     * Stays null until postConstruct creates it.
     */
    private SignalFactory.SignalImpl<List<PropertyChange<DynamicContentSharedResource>>> _changedSignal;

    /**
     * No-argument constructor for rows read from the database; they already exist there, so they
     * start as persisted.
     */
    DynamicContentSharedResource() {
        _persisted.set(true);
    }

    public DynamicContentSharedResource(DynamicContent dynamicContent, Resource resource, UnversionedReference<SharedResource> sharedResource) {
        _dynamicContent = dynamicContent;
        _resource = resource;
        _sharedResource = sharedResource;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.briviza.services.portfolio.persistence.Persistent#shouldPostConstruct()
     */
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * 
     * @return An unversioned reference to the shared resource
     */
    public UnversionedReference<SharedResource> getSharedResource() {
        // Lazy loading
        synchronized (_hasLoadedSharedResource) {
            // getAndSet marks the load done before the query runs, so it is attempted only once:
            // if the query throws, the error is logged and the reference read from the column is
            // returned from then on. Holding the flag's monitor makes concurrent first callers
            // wait for the load to finish.
            if (!_hasLoadedSharedResource.getAndSet(true) && _sharedResource != null) {
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    try {
                        _sharedResource = UnversionedReference.getDao().queryForId(_sharedResource.getEntityId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _sharedResource;
        }
        finally {
            _readLock.unlock();
        }
    }

    public File getSymbolicLinkFrom() {
        _readLock.lock();
        try {
            return _symbolicLinkFrom;
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed  = true;
        // A row loaded with a stored link keeps it; otherwise the link is computed from _resource,
        // which needs _sharedResourceUtils and, on the next line, _signalFactory to be injected
        // already.
        if (_symbolicLinkFrom == null)
            _symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(_resource);
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        // All four OperationOwner methods forward to the same delegate, so operation state lives
        // only there.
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
}
