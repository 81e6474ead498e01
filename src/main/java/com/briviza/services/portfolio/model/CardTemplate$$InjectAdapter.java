/*
 * Supplies CardTemplate objects to the Dagger graph and fills in their injected fields. attach
 * must run first, because both bindings stay null until it looks up the parser and a members-only
 * binding for Entity. get builds a new CardTemplate with the no-argument constructor and hands it
 * to injectMembers. injectMembers sets _entityParser and then lets the Entity binding inject the
 * inherited fields. getDependencies reports both bindings as members-injection dependencies.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.MembersInjector}; injects all of a class' {@link javax.inject.Inject @Injected}
 * members.
 */
public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate>
    implements MembersInjector<CardTemplate>, Provider<CardTemplate> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<Entity> supertype;

  public CardTemplate$$InjectAdapter() {
    // The false flag leaves the binding unscoped, and get() builds a new object on every call
    // anyway.
    super("com.briviza.services.portfolio.model.CardTemplate",
        "members/com.briviza.services.portfolio.model.CardTemplate",
        false,
        CardTemplate.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>)
        linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser",
        CardTemplate.class,
        getClass().getClassLoader());
    supertype = (Binding<Entity>)
        linker.requestBinding("members/com.briviza.services.portfolio.model.Entity",
        CardTemplate.class,
        getClass().getClassLoader(),
        false,
        true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CardTemplate get() {
    CardTemplate result = new CardTemplate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CardTemplate object) {
    object._entityParser = _entityParser.get();
    supertype.injectMembers(object);
  }
}
