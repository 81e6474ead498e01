/*
 * Lets the dependency-injection linker fill the two @Inject fields of CustomVideoControls. attach
 * looks up a binding for each field's type by its fully qualified name, getDependencies reports
 * both as members-injection dependencies, and injectMembers copies each binding's current value
 * into the object's package-private fields. attach must run before injectMembers, because both
 * binding fields stay null until it does.
 */
package com.briviza.services.portfolio.content.overlays;

import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
      implements MembersInjector<CustomVideoControls> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ViewFactory> _viewFactory;

  public CustomVideoControls$$InjectAdapter() {
    // The null provide key marks this as a members-only binding under the "members/" key, so it
    // fills fields of an existing object but cannot supply new instances.
    super(null, "members/com.briviza.services.portfolio.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.briviza.services.portfolio.signal.SignalFactory", CustomVideoControls.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.factories.ViewFactory", CustomVideoControls.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_viewFactory);
  }

  @Override
  public void injectMembers(CustomVideoControls object) {
    object._signalFactory = _signalFactory.get();
    object._viewFactory = _viewFactory.get();
  }
}
