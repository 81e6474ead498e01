/*
 * Dagger binding that builds AlertUtils by field injection: it creates the object with its
 * no-argument constructor and then fills five package-private fields. The linker first calls
 * attach to resolve each dependency's binding by its key string, and getDependencies reports them
 * as members-injection dependencies. Only after that may get or injectMembers run, since both call
 * get on those bindings. The true flag passed to the base constructor marks the binding as a
 * singleton, matching the annotation on AlertUtils.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.briviza.services.portfolio.utils.AlertUtils}.
 *
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  /**
   * Each of these fields stays null until attach runs, so calling injectMembers before linking
   * would throw NullPointerException.
   */
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public AlertUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.AlertUtils", "members/com.briviza.services.portfolio.utils.AlertUtils", true, AlertUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies found in {@link #getDependencies}.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", AlertUtils.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", AlertUtils.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", AlertUtils.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", AlertUtils.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FontUtils", AlertUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather the dependencies of the bindings/providers in
   * the dependency graph
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into the members set rather than getBindings because the values are assigned to
    // fields after construction, not passed to the constructor.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override
  public AlertUtils get() {
    AlertUtils result = new AlertUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AlertUtils object) {
    // Direct assignment works only because the target fields are package-private and this adapter
    // sits in the same package.
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }

}
