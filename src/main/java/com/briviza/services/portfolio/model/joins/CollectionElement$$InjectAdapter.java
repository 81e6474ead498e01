/*
 * Dagger binding that builds CollectionElement objects and fills their signal factory, background
 * executor and entity factory fields. attach resolves the three dependency bindings through the
 * linker, and getDependencies reports them as member-injection dependencies. get then builds an
 * instance and calls injectMembers. attach must run before get or injectMembers, because the
 * binding fields stay null until then.
 */
package com.briviza.services.portfolio.model.joins;

import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement> implements Provider<CollectionElement>, MembersInjector<CollectionElement> {
	private Binding<SignalFactory> _signalFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<EntityFactory> _entityFactory;

  public CollectionElement$$InjectAdapter() {
    // The third argument marks the binding as not a singleton, so each get call returns a new
    // CollectionElement.
    super("com.briviza.services.portfolio.model.joins.CollectionElement", "members/com.briviza.services.portfolio.model.joins.CollectionElement", false, CollectionElement.class);
  }

  @Override public void attach(Linker linker) {
	  _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
	  _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
	  _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.briviza.services.portfolio.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());
  }

  /**
   * getBindings gets nothing added because the constructor used in get takes no injected
   * arguments. Only the field dependencies are reported.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	  injectMembersBindings.add(_signalFactory);
	  injectMembersBindings.add(_executor);
	  injectMembersBindings.add(_entityFactory);
  }

  @Override public CollectionElement get() {
	  // Calls the package-private no-argument constructor, which marks the element as already
	  // persisted until a setter clears that flag.
	  CollectionElement result = new CollectionElement();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CollectionElement object) {
	  object._signalFactory = _signalFactory.get();
	  object._executor = _executor.get();
	  object._entityFactory = _entityFactory.get();
  }
}
