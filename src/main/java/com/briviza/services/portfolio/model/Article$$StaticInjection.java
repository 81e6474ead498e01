/*
 * Dagger static injection for Article: attach resolves the PersistenceManager binding, and inject
 * then stores that instance in Article's static field, which Article.getDao reads when it first
 * creates the DAO; attach must run before inject.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Article$$StaticInjection extends StaticInjection
{
   private Binding<PersistenceManager> _persistenceManager;

   @Override
   public void attach(Linker linker)
   {
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.briviza.services.portfolio.persistence.PersistenceManager", Article.class,
            getClass().getClassLoader());
   }

   @Override
   public void inject()
   {
      Article._persistenceManager = _persistenceManager.get();
   }

}
