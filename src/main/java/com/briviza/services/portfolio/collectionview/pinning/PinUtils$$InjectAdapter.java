/*
 * Provides the singleton PinUtils to the Dagger 1 graph through constructor injection. attach
 * resolves the SettingsService and BitmapFactory bindings, and getDependencies reports both as
 * provision dependencies. get then passes their current values into the PinUtils constructor, and
 * it throws on a null binding if attach has not run.
 */
package com.briviza.services.portfolio.collectionview.pinning;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.image.BitmapFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PinUtils>} implementation which satisfies
 * Dagger's required API.
 *
 */
public final class PinUtils$$InjectAdapter extends Binding<PinUtils>
      implements Provider<PinUtils>
{
   private Binding<SettingsService> settingsService;
   private Binding<BitmapFactory> bitmapFactory;

   public PinUtils$$InjectAdapter ()
   {
      // true marks the binding as a singleton, matching the @Singleton annotation on PinUtils, so
      // the graph reuses the instance that get returns.
      super("com.briviza.services.portfolio.collectionview.pinning.PinUtils",
            "members/com.briviza.services.portfolio.collectionview.pinning.PinUtils", true, PinUtils.class);
   }

   @SuppressWarnings("unchecked")
   @Override
   public void attach (Linker linker)
   {
      this.settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", PinUtils.class, getClass().getClassLoader());
      this.bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.briviza.services.portfolio.image.BitmapFactory", PinUtils.class, getClass().getClassLoader());
   }

   @Override
   public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
   {
      getBindings.add(this.settingsService);
      getBindings.add(this.bitmapFactory);
   }

   @Override
   public PinUtils get ()
   {
      PinUtils result = new PinUtils(this.settingsService.get(), this.bitmapFactory.get());
      return result;
   }
}
