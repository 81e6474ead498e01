/*
 * Dagger binding that creates Article objects and fills in their injected members. attach asks the
 * linker for a parser binding and for the member binding of DynamicContent. getDependencies
 * reports both as member-injection dependencies. get builds an Article with the no-argument
 * constructor and passes it to injectMembers, which sets the parser field and then lets the
 * DynamicContent binding inject the inherited members. attach must run before get or
 * injectMembers, because both read the bindings it sets.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Article$$InjectAdapter extends Binding<Article> implements MembersInjector<Article>, Provider<Article>
{
   private Binding<EntityDeliveryServiceParser> _entityParser;
   private Binding<DynamicContent> supertype;

   public Article$$InjectAdapter()
   {
      // The false argument marks the binding as not a singleton, so every get call returns a new
      // Article.
      super("com.briviza.services.portfolio.model.Article", "members/com.briviza.services.portfolio.model.Article", false, Article.class);
   }

   @Override
   public void attach(Linker linker)
   {
      _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", Article.class,
            getClass().getClassLoader());
      
      // The members/ key asks only for the superclass's field injection, and mustHaveInjections
      // false accepts a DynamicContent that has no injected members.
      supertype = (Binding<DynamicContent>) linker.requestBinding("members/com.briviza.services.portfolio.model.DynamicContent", Article.class,
            getClass().getClassLoader(), /* mustHaveInjections */false,
            /* library */true);
  }

   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
   {
      injectMembersBindings.add(_entityParser);
      injectMembersBindings.add(supertype);
   }

   @Override
   public Article get()
   {
      Article result = new Article();
      injectMembers(result);
      return result;
   }

   @Override
   public void injectMembers(Article object)
   {
      object._entityParser = _entityParser.get();
      supertype.injectMembers(object);
   }

}
