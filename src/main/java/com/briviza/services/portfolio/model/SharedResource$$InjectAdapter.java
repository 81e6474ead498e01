/*
 * Provides SharedResource instances and fills their inherited fields for Dagger's object graph.
 * attach must run first, because supertype stays null until then and both get and injectMembers
 * use it.
 */
package com.briviza.services.portfolio.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharedResource$$InjectAdapter extends Binding<SharedResource> implements MembersInjector<SharedResource>, Provider<SharedResource> {
  private Binding<Entity> supertype;

  public SharedResource$$InjectAdapter() {
    // The second key is the members-injection key, and false marks the binding as not a singleton,
    // so each get call builds a new object.
    super("com.briviza.services.portfolio.model.SharedResource", "members/com.briviza.services.portfolio.model.SharedResource", false, SharedResource.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<Entity>) linker.requestBinding("members/com.briviza.services.portfolio.model.Entity", SharedResource.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members-injection dependency, since it only fills fields of an object
    // already built.
    injectMembersBindings.add(supertype);
  }

  @Override
  public SharedResource get() {
    SharedResource result = new SharedResource();
    // The object comes from the package-private no-argument constructor, so Entity's injected
    // fields are set before it is returned.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SharedResource object) {
    supertype.injectMembers(object);
  }

}
