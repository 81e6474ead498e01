/*
 * Dagger binding for MasterAccount: attach resolves the BackgroundExecutor binding through the
 * linker, getDependencies reports it as a members dependency, and get builds an instance with the
 * no-arg constructor and then fills its executor field. attach must run before get or
 * injectMembers, since both read the binding it sets.
 */
package com.briviza.services.portfolio.model.preflight;

import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MasterAccount$$InjectAdapter extends Binding<MasterAccount> implements MembersInjector<MasterAccount>, Provider<MasterAccount> {
  private Binding<BackgroundExecutor> _executor;

  public MasterAccount$$InjectAdapter() {
    // Registers both the provider key and the members key for the class; false marks the binding
    // as not a singleton, so each get builds a new instance.
    super("com.briviza.services.portfolio.model.preflight.MasterAccount", "members/com.briviza.services.portfolio.model.preflight.MasterAccount", false, MasterAccount.class);
  }

  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", MasterAccount.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }

  @Override
  public MasterAccount get() {
    MasterAccount result = new MasterAccount();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MasterAccount object) {
    object._executor = _executor.get();
  }
}
