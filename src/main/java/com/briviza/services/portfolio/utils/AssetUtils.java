/*
 * Keeps the Context passed in by dependency injection, as one shared instance.
 */
package com.briviza.services.portfolio.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils
{
   private Context _context;
   @Inject
   public AssetUtils(Context context)
   {
      _context = context;
   }
}
