/*
 * Fills LayoutCardTemplate's static PersistenceManager: attach resolves the binding by type name,
 * and inject, which must come after attach, stores its value in the static field that getDao
 * depends on.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager",
                LayoutCardTemplate.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        LayoutCardTemplate._persistenceManager = _persistenceManager.get();
    }

}
