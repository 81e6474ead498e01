/*
 * Lets Dagger's object graph create DynamicBanner instances and fill their injected fields. attach
 * resolves the parser binding and the members-only binding of DynamicContent, and getDependencies
 * reports both as members-injection dependencies. get builds an instance with the package-private
 * no-arg constructor and passes it to injectMembers, which sets the parser and then fills the
 * superclass's fields. attach must run before get or injectMembers, because both bindings are null
 * until then.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicBanner$$InjectAdapter extends Binding<DynamicBanner> implements MembersInjector<DynamicBanner>, Provider<DynamicBanner> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DynamicContent> supertype;

  public DynamicBanner$$InjectAdapter() {
    // The first key is used to provide instances and the "members/" key to inject fields into
    // existing ones; false marks the binding as not a singleton, so each get() builds a new
    // banner.
    super("com.briviza.services.portfolio.model.DynamicBanner", "members/com.briviza.services.portfolio.model.DynamicBanner", false, DynamicBanner.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.briviza.services.portfolio.utils.EntityDeliveryServiceParser", DynamicBanner.class, getClass().getClassLoader());
    // Requests the members-only key of the superclass, so its injected fields are filled without
    // constructing a separate DynamicContent.
    supertype = (Binding<DynamicContent>) linker.requestBinding("members/com.briviza.services.portfolio.model.DynamicContent", DynamicBanner.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DynamicBanner get() {
    DynamicBanner result = new DynamicBanner();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DynamicBanner object) {
    object._entityParser = _entityParser.get();
    // Delegation is needed because fields declared in DynamicContent are not set by this adapter
    // itself.
    supertype.injectMembers(object);
  }
}
