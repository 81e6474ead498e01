/*
 * Dagger 1 binding for PreflightLoginActivity. attach resolves bindings for the four injected
 * dependencies and for the members of DpsActivity, and getDependencies lists all five as
 * members-injection dependencies. get constructs the activity and injects it. injectMembers writes
 * the four fields and then delegates to the DpsActivity binding so inherited fields are injected
 * too. attach must run before get or injectMembers, because both read the binding fields it sets.
 */
package com.briviza.services.portfolio.preflightview;

import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.ExternalIntentHandler;
import com.briviza.services.portfolio.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity> implements MembersInjector<PreflightLoginActivity>, Provider<PreflightLoginActivity> {
  /**
   * There is one binding per injected field of the activity, each named after the field it fills.
   */
  private Binding<PreferencesService> _preferenceService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<PreflightModel> _preflightModel;
  private Binding<PinManager> _pinManager;
  /**
   * The members binding of DpsActivity, used only to inject inherited fields.
   */
  private Binding<DpsActivity> supertype;

  public PreflightLoginActivity$$InjectAdapter() {
    // Arguments are the provide key, the members key, false for not a singleton, and the class
    // that requires the binding.
    super("com.briviza.services.portfolio.preflightview.PreflightLoginActivity", "members/com.briviza.services.portfolio.preflightview.PreflightLoginActivity", false, PreflightLoginActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified dependency type, requested on behalf of
    // PreflightLoginActivity and loaded with this adapter's class loader.
    _preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", PreflightLoginActivity.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.briviza.services.portfolio.utils.ExternalIntentHandler", PreflightLoginActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.briviza.services.portfolio.preflightview.PreflightModel", PreflightLoginActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.briviza.services.portfolio.collectionview.pinning.PinManager", PreflightLoginActivity.class, getClass().getClassLoader());
    // The members/ prefix requests member injection of the superclass; the flags allow DpsActivity
    // to have no injected members.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.briviza.services.portfolio.utils.DpsActivity", PreflightLoginActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally gather all dependencies of the given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members set, since get uses the plain constructor and injects nothing
    // through it.
    injectMembersBindings.add(_preferenceService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightLoginActivity get() {
    // The activity's constructor also injects itself through the application graph before this
    // call returns.
    PreflightLoginActivity result = new PreflightLoginActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightLoginActivity object) {
    // The activity's fields are package-private, which Java allows this adapter to write only
    // because it sits in the same package.
    object._preferenceService = _preferenceService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._preflightModel = _preflightModel.get();
    object._pinManager = _pinManager.get();
    supertype.injectMembers(object);
  }

}
