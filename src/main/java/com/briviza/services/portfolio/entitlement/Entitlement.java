/*
 * Stores one product entitlement as an ORMLite row keyed by product ID. An instance is built from
 * an EntitlementDescriptor, or loaded by ORMLite through the package-scope constructor. A
 * read-write lock guards field access, and a separate monitor serializes DAO writes and deletes.
 * The DAO is created lazily from a statically injected PersistenceManager. Only objects with an
 * access ticket are persisted, deleted or registered in the ModelObjectCache by postConstruct.
 */
package com.briviza.services.portfolio.entitlement;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.Persistent;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class Entitlement implements Persistent {

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Cached by getDao after the first createDao call and shared by all instances.
     */
    static Dao<Entitlement, String> _dao = null;
    @DatabaseField(columnName = "productId", id = true)
    private String _productId = null;
    @DatabaseField(columnName = "sources")
    private String _sources = null; // comma-separated list
    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId = null;
    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType = null;
    @DatabaseField(columnName = "duration")
    private long _duration = 0;
    @DatabaseField(columnName = "timeStamp")
    private long _timeStamp = 0;
    @DatabaseField(columnName = "accessTicket")
    private String _accessTicket = null;
    @DatabaseField(columnName = "signature")
    private String _signature = null;
    @DatabaseField(columnName = "signingKeyId")
    private String _signingKeyId = null;
    // Thread safety
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    /**
     * Getters take the read lock and setSources takes the write lock, so reads can overlap but
     * never see a half-written _sources value.
     */
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * Held around the DAO call in both persist and unpersist. Because persist holds only the read
     * lock, this monitor is what stops two persists of one object from hitting the database at the
     * same time.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Starts false for ORMLite-loaded and descriptor-built objects. It becomes true in the
     * null-descriptor constructor, or once postConstruct handles an object that has a ticket.
     */
    private boolean _hasPostConstructed = false;

    /**
     * Needs the static _persistenceManager to be injected first.
     */
    public static Dao<Entitlement, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Entitlement.class);
        }

        return _dao;
    }

    // package-scope constructor for ORMLite
    Entitlement() {

    }

    /**
     * Copies every descriptor field, and routes sources through setSources so an empty list is
     * stored as null. A null descriptor gives an all-default object whose shouldPostConstruct
     * returns false.
     */
    public Entitlement(EntitlementDescriptor entitlementDescriptor) {
        if (entitlementDescriptor != null) {
            this._productId = entitlementDescriptor.productId;
            this._subscriberId = entitlementDescriptor.subscriberId;
            this._subscriberType = entitlementDescriptor.subscriberType;
            this._duration = entitlementDescriptor.duration;
            this._timeStamp = entitlementDescriptor.timeStamp;
            this._accessTicket = entitlementDescriptor.accessTicket;
            this._signature = entitlementDescriptor.signature;
            this._signingKeyId = entitlementDescriptor.signingKeyId;
            setSources(entitlementDescriptor.sources);
        } else {
            _hasPostConstructed = true;
        }
    }

    /**
     * Having an access ticket is what makes persist, unpersist and postConstruct act on an object;
     * without one they do nothing.
     */
    public boolean isEntitlement() {
        return _accessTicket != null;
    }

    /**
     * Joins with commas, so [a, b] becomes "a,b"; a null or empty list stores null. Entries must
     * not contain commas, because getSources splits on every comma.
     */
    public void setSources(List<String> sources) {
        _writeLock.lock();
        try {
            if ((sources != null) && !sources.isEmpty()) {
                _sources = Joiner.on(',').join(sources);
            } else {
                _sources = null;
            }

        } finally {
            _writeLock.unlock();
        }
    }

    public String getProductId() {
        _readLock.lock();
        try {
            return _productId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberId() {
        _readLock.lock();
        try {
            return _subscriberId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberType() {
        _readLock.lock();
        try {
            return _subscriberType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAccessTicket() {
        _readLock.lock();
        try {
            return _accessTicket;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSignature() {
        _readLock.lock();
        try {
            return _signature;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSigningKeyId() {
        _readLock.lock();
        try {
            return _signingKeyId;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns a new mutable list on each call, so "a,b" gives [a, b]; a null column gives an empty
     * list.
     */
    public List<String> getSources() {
        _readLock.lock();
        try {
            if (_sources != null) {
                return Lists.newArrayList(Splitter.on(',').split(_sources));
            } else {
                return new ArrayList<String>();
            }
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String toString() {
        return _accessTicket;
    }

    @Override
    public int hashCode() {
        // Hashing and equality both use only the product ID and the access ticket, so two objects
        // with the same pair are equal even when their other fields differ.
        return Objects.hashCode(_productId, _accessTicket);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof Entitlement) {
            Entitlement other = (Entitlement) o;
            result = (Objects.equal(_productId, other._productId) && Objects.equal(this._accessTicket, other._accessTicket));
        }

        return result;
    }

    public boolean isExpired() {
        boolean result = true;

        _readLock.lock();

        try {
            // Expired once more than _duration milliseconds have passed since _timeStamp. For
            // example, timestamp 1000 with duration 500 counts as expired from time 1501. With
            // both left at 0, any current time above 0 is expired.
            result = ((System.currentTimeMillis() - _timeStamp) > _duration);
        } finally {
            _readLock.unlock();
        }

        return result;
    }

    @Override
    public void postConstruct() {
        // The flag is set before the cache call, so a failed cache insert still counts as
        // post-constructed. The DAO's object cache must be a ModelObjectCache or the cast throws,
        // and a SQLException is logged, not rethrown.
        if (isEntitlement()) {
            _hasPostConstructed = true;
            try {
                ModelObjectCache moc = (ModelObjectCache) getDao().getObjectCache();
                moc.silentPut(Entitlement.class, _productId, this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Entitlement to the ModelObjectCache");
            }
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        // Objects without a ticket keep returning true, unless they were built from a null
        // descriptor.
        return !_hasPostConstructed;
    }

    @Override
    public void persist() {
        // The read lock is enough here because persisting only reads fields. createOrUpdate
        // inserts the row or updates the existing one by product ID, and errors are logged rather
        // than thrown.
        if (isEntitlement()) {
            _readLock.lock();

            try {
                synchronized (_persistenceLock) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entitlement to database");
                    }
                }
            } finally {
                _readLock.unlock();
            }
        }
    }

    public void unpersist() {
        if (isEntitlement()) {
            // The write lock keeps getters and setSources out while the row is deleted; failures
            // are logged.
            _writeLock.lock();

            try {
                synchronized (_persistenceLock) {
                    try {
                        getDao().delete(this);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove entitlement from database");
                    }
                }
            } finally {
                _writeLock.unlock();
            }
        }
    }
}
