/*
 * Persistent join row linking one Layout to one CardTemplate, stored through ORMLite with the pair
 * kept unique. The two references are reloaded from their own tables on first access. Once
 * postConstruct has run, a width or height change on the card template invalidates the layout.
 * persist writes the row through a shared, lazily created DAO, succeeding at most once. The static
 * PersistenceManager must be injected before the first getDao call.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.Persistent;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class LayoutCardTemplate implements Persistent {
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call and reused by every instance after that.
     */
    static Dao<LayoutCardTemplate, Integer> _dao = null;
    /**
     * persist holds this lock around createOrUpdate.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException {
        if (_dao == null)
            _dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
        return _dao;
    }

    @DatabaseField(generatedId = true)
    private int _id;

    private boolean _hasPostConstructed = false;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Both columns share the index queryIndex and form one unique combination, so a layout can
     * hold a given card template only once.
     */
    @DatabaseField(columnName = "layoutId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private Layout _layout;

    @DatabaseField(columnName = "cardTemplateId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private CardTemplate _cardTemplate;

    /**
     * False for rows read from the database, whose foreign fields hold only the id until the
     * getters reload them.
     */
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);

    private AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler =
            new Signal.Handler<List<PropertyChange<CardTemplate>>>() {

                @Override
                public void onDispatch(List<PropertyChange<CardTemplate>> data) {
                    for (PropertyChange<CardTemplate> change : data) {
                        // Each matching entry invalidates the layout, so a batch that changes both
                        // width and height invalidates it twice.
                        if (change.getPropertyName().equals("width") || change.getPropertyName().equals("height"))
                            getLayout().invalidate();
                    }
                }
            };

    /**
     * Used when a row is read from the database, so persist will not write it again.
     */
    LayoutCardTemplate() {
        _persisted.set(true);
    }

    public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
        _layout = layout;
        _cardTemplate = cardTemplate;
        // The given objects are complete, so the getters must not reload them.
        _hasLoadedLayout.set(true);
        _hasLoadedCardTemplate.set(true);
    }

    public Layout getLayout() {
        // Lazy loading
        if (!_hasLoadedLayout.get()) {
            synchronized (Layout.DATABASE_LOCK) {
                if (!_hasLoadedLayout.get()) {
                    try {
                        if (_layout != null)
                            _layout = Layout.getDao().queryForId(_layout.getId());
                        // Set only on success, so a failed query is logged and retried on the next
                        // call; a null reference is marked loaded and stays null.
                        _hasLoadedLayout.set(true);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _layout;
        }
        finally {
            _readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate() {
        // Lazy loading
        if (!_hasLoadedCardTemplate.get()) {
            synchronized (CardTemplate.DATABASE_LOCK) {
                // Same double check as getLayout, under CardTemplate's lock.
                if (!_hasLoadedCardTemplate.get()) {
                    try {
                        if (_cardTemplate != null)
                            _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                        _hasLoadedCardTemplate.set(true);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _cardTemplate;
        }
        finally {
            _readLock.unlock();
        }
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

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // getCardTemplate may query the database here, and the handler reaches the layout through
        // getLayout, which may load it on the first dispatch.
        getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
    }

    @Override
    public void persist() throws SQLException {
        // The read lock lets persist run alongside other readers while keeping out writers that
        // hold the write lock.
        _readLock.lock();
        try {
            // At most one successful write happens. The flag flips before createOrUpdate and back
            // when it fails, so a failed write is retried. The flag also flips when the write is
            // skipped because the row is unpersisted.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }
            }
        }
        finally {
            _readLock.unlock();
        }
    }
}
