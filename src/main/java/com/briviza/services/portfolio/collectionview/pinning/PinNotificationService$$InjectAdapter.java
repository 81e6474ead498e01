/*
 * Supplies PinNotificationService instances to the Dagger 1 object graph and fills their
 * field-injected PinManager. The linker calls attach first to resolve the PinManager binding.
 * getDependencies then reports that binding so the graph can validate it. Only after that can get
 * or injectMembers run, because both read the resolved binding.
 */
package com.briviza.services.portfolio.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PinNotificationService>} implementation which satisfies
 * Dagger's required API while acting as a members-injector for
 * PinNotificationService.  This implementation delegates injections for the
 * instance's members directly.
 *
 */
public final class PinNotificationService$$InjectAdapter extends Binding<PinNotificationService>
      implements MembersInjector<PinNotificationService>, Provider<PinNotificationService>
{
   private Binding<PinManager> _pinManager;

   public PinNotificationService$$InjectAdapter ()
   {
      // The two strings are the provision key and the members-injection key; false means every get
      // call builds a new service instead of sharing one.
      super("com.briviza.services.portfolio.collectionview.pinning.PinNotificationService",
            "members/com.briviza.services.portfolio.collectionview.pinning.PinNotificationService", false,
            PinNotificationService.class);
   }

   @SuppressWarnings("unchecked")
   @Override
   public void attach (Linker linker)
   {
      _pinManager = (Binding<PinManager>) linker.requestBinding(
            "com.briviza.services.portfolio.collectionview.pinning.PinManager", PinNotificationService.class,
            getClass().getClassLoader());
   }

   @Override
   public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
   {
      // The binding counts as a members dependency because PinManager reaches the service through
      // a field, not through its constructor.
      injectMembersBindings.add(_pinManager);
   }

   @Override
   public PinNotificationService get ()
   {
      PinNotificationService result = new PinNotificationService();
      injectMembers(result);
      return result;
   }

   @Override
   public void injectMembers (PinNotificationService object)
   {
      object._pinManager = _pinManager.get();
   }
}
