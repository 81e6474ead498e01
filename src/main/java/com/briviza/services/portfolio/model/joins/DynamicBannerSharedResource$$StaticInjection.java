/*
 * Fills the static persistence manager that DynamicBannerSharedResource.getDao uses to create its
 * DAO on first use. attach must come first, so that the binding that inject reads is set.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DynamicBannerSharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
	  _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", com.briviza.services.portfolio.model.joins.DynamicBannerSharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
	  DynamicBannerSharedResource._persistenceManager = _persistenceManager.get();
  }
}
