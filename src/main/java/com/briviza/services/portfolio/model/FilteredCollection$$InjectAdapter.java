/*
 * Dagger member-injection binding for FilteredCollection. attach asks the linker for a
 * DatabaseUtils binding and for Collection's member-injection binding, getDependencies reports
 * both, and injectMembers uses them. attach must run before injectMembers, which reads the two
 * fields it sets.
 */
package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FilteredCollection$$InjectAdapter extends Binding<FilteredCollection> implements MembersInjector<FilteredCollection> {
  private Binding<DatabaseUtils> _databaseUtils;

  private Binding<Collection> supertype;

  public FilteredCollection$$InjectAdapter() {
    // A null provide key registers this binding for member injection only, not for providing
    // instances.
    super(null, "members/com.briviza.services.portfolio.model.FilteredCollection", false, FilteredCollection.class);
  }

  @Override
  public void attach(Linker linker) {
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DatabaseUtils", FilteredCollection.class, getClass().getClassLoader());
    supertype = (Binding<Collection>) linker.requestBinding("members/com.briviza.services.portfolio.model.Collection", FilteredCollection.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FilteredCollection object) {
    object._databaseUtils = _databaseUtils.get();
    // Collection's own injected members are filled after this class's field, through the supertype
    // binding.
    supertype.injectMembers(object);
  }
}
