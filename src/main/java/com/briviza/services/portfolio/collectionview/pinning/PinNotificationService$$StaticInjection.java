/*
 * Fills the static PinUtils field of PinNotificationService from the graph: attach resolves the
 * binding, then inject assigns it. onCreate and the static update methods of the service read that
 * field, so inject has to run before any of them.
 */
package com.briviza.services.portfolio.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} implementation which satisfies
 * Dagger's required static injections API
 *
 */
public final class PinNotificationService$$StaticInjection extends StaticInjection
{
   private Binding<PinUtils> _pinUtils;

   public PinNotificationService$$StaticInjection ()
   {
   }

   @SuppressWarnings("unchecked")
   @Override
   public void attach (Linker linker)
   {
      _pinUtils = (Binding<PinUtils>) linker.requestBinding(
            "com.briviza.services.portfolio.collectionview.pinning.PinUtils", PinNotificationService.class,
            getClass().getClassLoader());
   }

   @Override
   public void inject ()
   {
      PinNotificationService._pinUtils = _pinUtils.get ();
   }
}
