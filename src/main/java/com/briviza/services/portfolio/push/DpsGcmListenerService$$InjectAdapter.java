/*
 * Lets Dagger create and fill DpsGcmListenerService. attach looks up the bindings it needs by
 * string key, and getDependencies reports them to the graph. get builds an instance with the
 * no-argument constructor and passes it to injectMembers, which sets the PushService field and
 * then runs the GcmListenerService members binding.
 */
package com.briviza.services.portfolio.push;

import com.google.android.gms.gcm.GcmListenerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter that provides and injects the members of {@link DpsGcmListenerService}.
 */
public final class DpsGcmListenerService$$InjectAdapter extends Binding<DpsGcmListenerService> implements MembersInjector<DpsGcmListenerService>, Provider<DpsGcmListenerService> {
  private Binding<PushService> _pushService;
  private Binding<GcmListenerService> supertype;

  public DpsGcmListenerService$$InjectAdapter() {
    // The false argument marks this binding as not a singleton, so each get call builds a new
    // service. Both keys are plain strings, so renaming or moving the class needs them changed
    // here too.
    super("com.briviza.services.portfolio.push.DpsGcmListenerService", "members/com.briviza.services.portfolio.push.DpsGcmListenerService", false, DpsGcmListenerService.class);
  }

  @Override
  public void attach(Linker linker) {
    _pushService = (Binding<PushService>) linker.requestBinding("com.briviza.services.portfolio.push.PushService", DpsGcmListenerService.class, getClass().getClassLoader());
    // The superclass is requested under its members/ key, so any injectable fields
    // GcmListenerService declares are filled on the same object.
    supertype = (Binding<GcmListenerService>) linker.requestBinding("members/com.google.android.gms.gcm.GcmListenerService", DpsGcmListenerService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are added as members dependencies, not provision ones, because the service
    // receives them through fields rather than constructor parameters.
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DpsGcmListenerService get() {
    DpsGcmListenerService result = new DpsGcmListenerService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsGcmListenerService object) {
    object._pushService = _pushService.get();
    supertype.injectMembers(object);
  }

}
