/*
 * Dagger binding that supplies PdfUtils. The constructor registers the provide key and the members
 * key with the singleton flag set to false, and get() builds a fresh instance with the no-argument
 * constructor on every request.
 */
package com.briviza.services.portfolio.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils> implements Provider<PdfUtils> {
  public PdfUtils$$InjectAdapter() {
    super("com.briviza.services.portfolio.utils.PdfUtils", "members/com.briviza.services.portfolio.utils.PdfUtils", false, com.briviza.services.portfolio.utils.PdfUtils.class);
  }

  @Override
  public com.briviza.services.portfolio.utils.PdfUtils get() {
    com.briviza.services.portfolio.utils.PdfUtils result = new com.briviza.services.portfolio.utils.PdfUtils();
    return result;
  }
}
