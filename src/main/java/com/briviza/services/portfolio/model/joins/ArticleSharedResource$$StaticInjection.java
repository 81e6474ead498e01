/*
 * Fills ArticleSharedResource's static PersistenceManager field in two steps. attach asks the
 * linker for the PersistenceManager binding, and inject then copies that binding's instance into
 * the static field. attach must therefore run before inject.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ArticleSharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", ArticleSharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    ArticleSharedResource._persistenceManager = _persistenceManager.get();
  }
}
