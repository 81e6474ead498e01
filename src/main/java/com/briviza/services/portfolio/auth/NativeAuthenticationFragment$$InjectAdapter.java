/*
 * Supplies the Dagger 1 binding for NativeAuthenticationFragment, which needs nothing at
 * construction and nine values in its fields. The linker first calls attach, which looks up one
 * binding per field type by its fully qualified class name. getDependencies then reports those
 * nine bindings as members-injection dependencies. get builds a fragment with its no-argument
 * constructor and hands it to injectMembers, which copies each resolved value into the matching
 * field. attach must run before get or injectMembers, because the binding fields stay null until
 * it does.
 */
package com.briviza.services.portfolio.auth;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.utils.ExternalIntentHandler;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NativeAuthenticationFragment$$InjectAdapter extends Binding<NativeAuthenticationFragment> implements MembersInjector<NativeAuthenticationFragment>, Provider<NativeAuthenticationFragment> {
  /**
   * Each field holds the resolved binding for the fragment field of the same name; all nine are
   * null until attach assigns them.
   */
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;
  private Binding<SettingsService> _settingsService;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public NativeAuthenticationFragment$$InjectAdapter() {
    // The provide key and the members key both name the fragment. The false flag marks the binding
    // non-singleton, so every get call returns a new instance, and the fragment class is passed as
    // the requiring object.
    super("com.briviza.services.portfolio.auth.NativeAuthenticationFragment", "members/com.briviza.services.portfolio.auth.NativeAuthenticationFragment", false, NativeAuthenticationFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified class name as its key, names the fragment
    // as the class that needs it, and resolves through this adapter's class loader.
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.briviza.services.portfolio.auth.AuthenticationHandlerFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.briviza.services.portfolio.auth.AuthProgressDialogFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.briviza.services.portfolio.utils.ExternalIntentHandler", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.briviza.services.portfolio.auth.AuthenticationModel", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FontUtils", NativeAuthenticationFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies.
   * Adds all direct dependencies of this type to the given sets.
   *
   * @param getBindings Set of dependencies needed to provide an instance.
   * @param injectMembersBindings Set of dependencies that are injected into members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is added to getBindings because construction takes no injected arguments; all nine
    // bindings are field dependencies.
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  /**
   * Returns a fully-constructed instance of {@code T}.
   *
   * @return A fully-constructed instance of {@code T}.
   */
  @Override
  public NativeAuthenticationFragment get() {
    // Uses the public no-argument constructor, then fills the fields through injectMembers before
    // returning.
    NativeAuthenticationFragment result = new NativeAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects members of {@code T}.
   *
   * @param object object whose members are injected.
   */
  @Override
  public void injectMembers(NativeAuthenticationFragment object) {
    // Assigns directly to the fragment's package-private fields, which this adapter can reach
    // because it is in the same package. Whether each call yields a fresh object or a shared one
    // depends on the linked binding for that type, not on this adapter.
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._settingsService = _settingsService.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }
}
