package com.briviza.services.portfolio.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Customizing {@link ReferenceObjectCache} to inject dependencies from the graph into model objects
 * put into the cache.
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache
{
	@Inject
	ObjectGraph applicationGraph;

	/**
	 * ONLY METHOD TO CALL IS @Inject since injection is required into this object!
	 */
	@Inject
	public ModelObjectCache()
	{
		// Passing true makes ReferenceObjectCache hold weak references, so cached objects can be
		// collected once unused elsewhere.
		super(true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data)
	{
		T existingData = get(clazz, id);
		// only put in the cache when this exact object is not already cached
		if (existingData != data)
		{
			super.put(clazz, id, data);
			// inject the transient fields of persistent objects and complete their construction
			if (data instanceof Persistent && ((Persistent) data).shouldPostConstruct())
			{
				// Injection runs before postConstruct so that postConstruct can use the injected
				// fields.
				applicationGraph.inject(data);
				((Persistent) data).postConstruct();
			}
		}
	}

	/**
	 * Method to insert an object without injecting or post-constructing it.
	 */
	@SuppressWarnings("unchecked")
	public <T, ID> void silentPut(Class<T> clazz, ID id, T data)
	{
		T existingData = get(clazz, id);
		// only put in the cache when this exact object is not already cached
		if (existingData != data)
		{
			// Same identity rule as put, but the object is cached without injection or
			// postConstruct.
			super.put(clazz, id, data);
		}
	}
}
