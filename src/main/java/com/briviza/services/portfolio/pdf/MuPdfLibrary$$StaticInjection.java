/*
 * Resolves the BitmapPool binding in attach, then writes it into MuPdfLibrary's static _bitmapPool
 * in inject. Documents that the library creates after inject has run receive that pool.
 */
package com.briviza.services.portfolio.pdf;

import com.briviza.services.portfolio.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.briviza.services.portfolio.image.BitmapPool", MuPdfLibrary.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
