package com.briviza.services.portfolio.entitlement;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing the {@code @Inject}-annotated constructor for
 * {@link Entitlement}.
 */
public final class Entitlement$$InjectAdapter extends Binding<Entitlement> implements Provider<Entitlement> {
  public Entitlement$$InjectAdapter() {
    // The false flag means each get() builds a new Entitlement. It has no instance members to
    // inject.
    super("com.briviza.services.portfolio.entitlement.Entitlement", "members/com.briviza.services.portfolio.entitlement.Entitlement", false, com.briviza.services.portfolio.entitlement.Entitlement.class);
  }

  /**
   * Returns a fully injected instance of {@link Entitlement}.
   */
  @Override
  public Entitlement get() {
    com.briviza.services.portfolio.entitlement.Entitlement result = new com.briviza.services.portfolio.entitlement.Entitlement();
    return result;
  }

}
