/*
 * Dagger 1 binding that builds PreflightDrawerActivity objects and fills their injected field.
 * attach must run first, because it resolves the PreferencesService binding and the members
 * binding of DpsActivity that the other methods read. getDependencies reports both to the graph as
 * members-injection dependencies. injectMembers sets the activity's own field and then delegates
 * to the DpsActivity binding, so inherited injected fields are filled as well.
 */
package com.briviza.services.portfolio.preflightview;

import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity> implements MembersInjector<PreflightDrawerActivity>, Provider<PreflightDrawerActivity> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<DpsActivity> supertype;

  public PreflightDrawerActivity$$InjectAdapter() {
    // Arguments are the provide key, the members key (with the members/ prefix), false for not a
    // singleton, and the class that requires the binding.
    super("com.briviza.services.portfolio.preflightview.PreflightDrawerActivity", "members/com.briviza.services.portfolio.preflightview.PreflightDrawerActivity", false, PreflightDrawerActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", PreflightDrawerActivity.class, getClass().getClassLoader());
    // The members/ key asks for member injection of the superclass, not for a way to construct
    // one; the two flags let DpsActivity have no injected members of its own.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.briviza.services.portfolio.utils.DpsActivity", PreflightDrawerActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally gather all dependencies of the given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The dependencies go into the members set, since the activity is built with its plain
    // constructor and has no injected constructor arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightDrawerActivity get() {
    // The activity's own constructor also injects itself through the application graph, so an
    // instance built here is injected twice.
    PreflightDrawerActivity result = new PreflightDrawerActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightDrawerActivity object) {
    // If attach has not run, this binding field is still null and the call fails; the own field is
    // set before the superclass's members.
    object._preferencesService = _preferencesService.get();
    supertype.injectMembers(object);
  }

}
