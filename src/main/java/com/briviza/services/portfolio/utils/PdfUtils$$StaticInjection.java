/*
 * Fills the static _preferencesService field of PdfUtils through Dagger's static injection.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PdfUtils$$StaticInjection extends StaticInjection {
  private Binding<PreferencesService> _preferencesService;

  /**
   * Must run before inject(). It resolves the PreferencesService binding from the Linker, and
   * without it inject() would dereference a null field.
   */
  @Override public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", com.briviza.services.portfolio.utils.PdfUtils.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    com.briviza.services.portfolio.utils.PdfUtils._preferencesService = _preferencesService.get();
  }
}
