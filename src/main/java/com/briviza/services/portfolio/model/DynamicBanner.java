/*
 * An ORMLite-persisted content entity whose own extra property is a manifest href taken from the
 * descriptor's "folio" link. Building from a descriptor marks it free and copies that href, and
 * postConstruct registers it in the model object cache. updateWith lets the superclass apply the
 * common fields with its signal suppressed, then adds the href change and the calculated-property
 * changes, marks the object unpersisted, and dispatches one combined change signal after releasing
 * the write lock. Shared resources are read from the database once, on the first request.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.enums.AccessState;
import com.briviza.services.portfolio.model.joins.DynamicBannerSharedResource;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.vo.DynamicBannerDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParserException;
import com.briviza.services.portfolio.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBanner extends DynamicContent<DynamicBanner>
{
	@Inject
	static PersistenceManager _persistenceManager;
	@Inject
	EntityDeliveryServiceParser _entityParser;
	
	// Lazily created DAO for the DynamicBanner table
	static Dao<DynamicBanner, String> _dao = null;
	
	public final static Object DATABASE_LOCK = new Object();

	/**
	 * The static PersistenceManager must have been injected before the first call, because the DAO
	 * is created from it and then reused for every later call.
	 */
	public static Dao<DynamicBanner, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(DynamicBanner.class, "DynamicBanner");
		}

		return _dao;
	}

	/**
	 * Package-private so the injection adapter's get() can construct instances before filling
	 * their fields.
	 */
	DynamicBanner()
	{
		// No-arg constructor for reflective and injected construction
	}

	public DynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor)
	{
		// Initialise with the constant EntityDescriptor values
		super(dynamicBannerDescriptor);
		// A banner built from a descriptor is always FREE, whatever else the descriptor contains.
		_accessState = AccessState.FREE;
		
		if (dynamicBannerDescriptor.links != null)
		{
			Map<String, LinkDescriptor> links = dynamicBannerDescriptor.links;
			if (links.containsKey("folio"))
			{
				// Only the "folio" link is read; any other links are ignored, and without a folio
				// link _manifestHref keeps its default.
				_manifestHref = links.get("folio").href;
			}
		}
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		
		// Add this new DynamicBanner to the model object cache
		try
		{
			// Assumes the DAO's object cache is a ModelObjectCache; the banner is keyed by its
			// class and id. A failure is only logged, so the object stays usable but uncached.
			ModelObjectCache objectCache =  (ModelObjectCache)getInternalDao().getObjectCache();
			objectCache.silentPut(DynamicBanner.class, getId(), this);
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a DynamicContent to the ModelObjectCache");	
		}
	}
	
    @Override
	public String getType() { return "DynamicBanner"; };
	
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
	{
		return _entityParser.parseDynamicBanner(json);
	}
	
	@Override
	public List<PropertyChange<DynamicBanner>> updateWith (ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
	{	
		// Check that we have got a DynamicBannerDescriptor - otherwise it's an unforgiveable error
		if(!(desc instanceof DynamicBannerDescriptor)) throw new IllegalArgumentException("You must provide a DynamicBannerDescriptor to update a DynamicBanner");
		// The instanceof check above also rejects a null descriptor, so this cast cannot fail.
		DynamicBannerDescriptor dynamicBannerDescriptor = (DynamicBannerDescriptor)desc;
		_writeLock.lock();
		List<PropertyChange<DynamicBanner>> changeList = null;
		try
		{
			// The signal is suppressed here so that the superclass changes and this class's
			// changes go out together as one dispatch below, not as two.
			changeList = super.updateWith(key, caller, desc, true);
			// Store off the *pre-update* values for properties that are calculated from multiple fields
			Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();
	
			if(dynamicBannerDescriptor.links != null)
			{
				// Get the links
				Map<String, LinkDescriptor> links = dynamicBannerDescriptor.links;
				if (links.containsKey("folio"))
				{
					String href = links.get("folio").href;
					// Example: a stored href of "a" and an incoming folio href of "b" record a
					// change from "a" to "b" and update the field; equal hrefs record nothing.
					if(!href.equals(_manifestHref))
					{
						changeList.add(new PropertyChange<DynamicBanner>(this, "manifestHref", _manifestHref, href, caller));
						_manifestHref = href;
					}
				}
			}
			
			// Add any calculated property changes
			changeList.addAll(getCalculatedChanges(calculatedPropertyValues, caller));
			
			// If we have got any updates, need to dispatch the changed signal and mark this as not persisted
			if(!changeList.isEmpty()) _persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
			
			// Dispatch runs after the unlock, so listeners do not run while the write lock is
			// held; if the superclass threw, changeList is still null and nothing is dispatched.
			if(changeList != null && !changeList.isEmpty() && !suppressChangeSignal) _changedSignal.dispatch(changeList);
		}

		return changeList;
	}

	// Override toString and don't do a database query in it
	@Override
	public String toString()
	{
		return "[DynamicBanner " + getId() + " -- " + hashCode() + "]";
	}
	
	@Override
	public List<DynamicContentSharedResource> getSharedResources()
	{
		// The first lock guard is to stop us going mad with the AtomicBoolean

		synchronized(_haveLoadedSharedResources)
		{
			// getAndSet(true) lets only the first caller run the query; the flag stays set even if
			// the query fails, so later calls return whatever the list already holds.
			if (!_haveLoadedSharedResources.getAndSet(true))
			{
				try
				{
					synchronized(DynamicBannerSharedResource.DATABASE_LOCK)
					{
						// Selects the join rows whose dynamicContent column refers to this banner,
						// holding the shared-resource table's lock during the query.
						_sharedResources.addAll(DynamicBannerSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
					}
	
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load DynamicBannerSharedResource from Database");
				}
			}
		}
		_readLock.lock();
		// Returns the list field itself; the read lock covers only the return.
		try 	{ return _sharedResources; }
		finally 	{ _readLock.unlock(); }
		
	}

	/**
	 * Hooks the superclass uses to reach this table's DAO and its lock.
	 */
	@Override
	protected Dao<DynamicBanner, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected Object getDatabaseLock()
	{
		return DATABASE_LOCK;
	}
}
