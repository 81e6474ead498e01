/*
 * Statically injects MasterAccount: attach asks the linker for the PersistenceManager binding, and
 * inject stores its instance in the class's static field, which MasterAccount.getDao needs before
 * its first call.
 */
package com.briviza.services.portfolio.model.preflight;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MasterAccount$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", MasterAccount.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    MasterAccount._persistenceManager = _persistenceManager.get();
  }
}
