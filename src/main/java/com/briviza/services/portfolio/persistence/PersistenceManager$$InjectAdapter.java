/*
 * Supplies Dagger with PersistenceManager instances: attach resolves bindings for its two injected
 * fields, getDependencies reports them, and get builds an instance with the no-argument
 * constructor and fills both fields through injectMembers. attach must run first, or the binding
 * fields are still null.
 */
package com.briviza.services.portfolio.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection helper
 * 
 *
 */
public final class PersistenceManager$$InjectAdapter 
extends Binding<PersistenceManager> 
implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
    private Binding<ApplicationOpenHelper> _helper;
    private Binding<ModelObjectCache> _modelObjectCache;
    
    public PersistenceManager$$InjectAdapter() {
    	// The final true marks the binding as a singleton, matching the @Singleton on
    	// PersistenceManager.
    	super(
    			"com.briviza.services.portfolio.persistence.PersistenceManager", 
    			"members/com.briviza.services.portfolio.persistence.PersistenceManager", 
    			true, 
    			PersistenceManager.class);
    }
    
    @Override
    public void attach(Linker linker) {
    	_modelObjectCache = (Binding<ModelObjectCache>) 
    			linker.requestBinding("com.briviza.services.portfolio.persistence.ModelObjectCache", 
    					PersistenceManager.class, 
    					getClass().getClassLoader());
      _helper = (Binding<ApplicationOpenHelper>) 
      		linker.requestBinding(
      				"com.briviza.services.portfolio.persistence.ApplicationOpenHelper", 
      				PersistenceManager.class, 
      				getClass().getClassLoader());
    }
    
    @Override
    public void getDependencies(
    		Set<Binding<?>> getBindings, 
    		Set<Binding<?>> injectMembersBindings) {
      // Both go into the members set and none into getBindings, since the constructor takes no
      // arguments.
      injectMembersBindings.add(_modelObjectCache);
      injectMembersBindings.add(_helper);
    }

    @Override
    public PersistenceManager get() {
        PersistenceManager result = new PersistenceManager();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PersistenceManager object) {
      // Direct assignment works because the target fields are package-private and this adapter is
      // in the same package.
      object._modelObjectCache = _modelObjectCache.get();
      object._helper = _helper.get();
    }
}
