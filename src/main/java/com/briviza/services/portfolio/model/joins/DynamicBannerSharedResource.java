package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Joins a dynamic banner with a shared resource.
 * 
 */
@DatabaseTable
public class DynamicBannerSharedResource extends DynamicContentSharedResource {

    /**
     * This subclass has its own lock and DAO, so its rows go to its own table rather than the
     * parent's.
     */
    public static final Object DATABASE_LOCK = new Object();
    static Dao<DynamicBannerSharedResource, Integer> _dao = null;
    @Inject
    static PersistenceManager _persistenceManager;
    public static Dao<DynamicBannerSharedResource, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(DynamicBannerSharedResource.class, Integer.class);
        }
        return _dao;
    }; 
	
	/**
	 * Used by ORMLite and by the Dagger adapter when building instances.
	 */
	DynamicBannerSharedResource() {
		// constructor for reflection
	}

	public DynamicBannerSharedResource(DynamicBanner dynamicBanner, Resource resource, UnversionedReference<SharedResource> sharedResource) {
		super(dynamicBanner, resource, sharedResource);
	}
	
	 /**
	  * Follows the same rules as CollectionElement.persist(): it writes only when dirty and not
	  * unpersisted, clears the dirty state even when the write is skipped, and restores it when
	  * the write fails.
	  */
	 @Override
	    public void persist() throws SQLException {
	    	
	    	_readLock.lock();
	        try {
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
	        } finally {
	        	_readLock.unlock();
	        }
	    }

}
