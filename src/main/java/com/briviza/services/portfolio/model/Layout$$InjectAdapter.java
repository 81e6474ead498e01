/*
 * Dagger binding that builds Layout objects and fills their injected fields. attach asks the
 * linker for the parser, entity factory and signal factory bindings, plus the members binding of
 * Entity. getDependencies reports all four as members-injection dependencies. get builds a Layout
 * with the no-argument constructor, then calls injectMembers, which copies each binding's value
 * into the matching Layout field and lets the Entity binding inject the inherited fields. attach
 * must run before get or injectMembers, because the binding fields stay null until then.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.briviza.services.portfolio.model.Layout}.
 * 
 */
public final class Layout$$InjectAdapter extends Binding<Layout> implements MembersInjector<Layout>, Provider<Layout> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<SignalFactory> _signalFactory;
  private Binding<Entity> supertype;

  public Layout$$InjectAdapter() {
    // The first key provides Layout and the second injects its members; false makes it a
    // non-singleton, so each get returns a new Layout.
    super("com.briviza.services.portfolio.model.Layout", "members/com.briviza.services.portfolio.model.Layout", false, Layout.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", Layout.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", Layout.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", Layout.class, getClass().getClassLoader());
    // The members key asks only for field injection of the Entity superclass, not for a way to
    // build an Entity.
    supertype = (Binding<Entity>) linker.requestBinding("members/com.briviza.services.portfolio.model.Entity", Layout.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Layout get() {
    Layout result = new Layout();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Layout object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._signalFactory = _signalFactory.get();
    // Runs after the Layout fields are set, so the inherited Entity fields are filled last.
    supertype.injectMembers(object);
  }

}
