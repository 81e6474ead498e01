/*
 * Stores links between an article and a shared resource as database rows through an ORMLite DAO.
 * The DAO is created lazily from the injected PersistenceManager. persist writes the row while
 * holding the inherited read lock and a class-wide monitor, and skips the write once the persisted
 * flag is set.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

@DatabaseTable
public class ArticleSharedResource extends DynamicContentSharedResource
{
    static @Inject PersistenceManager _persistenceManager;
    static Dao<ArticleSharedResource, Integer> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException
    {
        // The DAO is built on the first call and reused, so _persistenceManager must be injected
        // before then.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
        }
        return _dao;
    }

    ArticleSharedResource()
    {
    }

    public ArticleSharedResource(Article article, Resource resource, UnversionedReference<SharedResource> sharedResource)
    {
        super(article, resource, sharedResource);
    }

    @Override
    public void persist() throws SQLException
    {
        _readLock.lock();
        try
        {
            // getAndSet claims the write: only a call that finds the flag false, while
            // _unpersisted is also false, writes, and later calls skip it.
            if (!_persisted.getAndSet(true) && !_unpersisted.get())
            {
                try
                {
                    synchronized (DATABASE_LOCK)
                    {
                        getDao().createOrUpdate(this);
                    }
                }
                catch (SQLException e)
                {
                    // Clearing the flag after a failed write lets a later persist retry.
                    _persisted.set(false);
                    throw e;
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }
}
