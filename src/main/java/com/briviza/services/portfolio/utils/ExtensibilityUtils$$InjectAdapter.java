/*
 * Dagger binding that both provides and member-injects ExtensibilityUtils. get calls the
 * no-argument constructor and then injectMembers, which sets the preference service field from the
 * binding resolved in attach. Because the field is set after construction, the constructor cannot
 * use it.
 */
package com.briviza.services.portfolio.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger's (http://square.github.io/dagger/) annotation processor and
 * used to @Inject within dagger.
 */
public final class ExtensibilityUtils$$InjectAdapter extends Binding<ExtensibilityUtils> implements Provider<ExtensibilityUtils>, MembersInjector<ExtensibilityUtils> {
  private Binding<PreferencesService> _preferencesService;

  public ExtensibilityUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.ExtensibilityUtils", "members/com.briviza.services.portfolio.utils.ExtensibilityUtils", true, ExtensibilityUtils.class);
  }

  @Override public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", ExtensibilityUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members-injection dependency, because the constructor takes no arguments.
    injectMembersBindings.add(_preferencesService);
  }

  @Override public ExtensibilityUtils get() {
    ExtensibilityUtils result = new ExtensibilityUtils();
    // Without this call the returned instance would have a null preference service.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ExtensibilityUtils object) {
    object._preferencesService = _preferencesService.get();
  }

}
