/*
 * Lets Dagger 1 build the singleton VersionedEntityMimeTypes with its no-argument constructor; the
 * class has no injected fields, so there is no attach or members-injection step.
 */
package com.briviza.services.portfolio.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class VersionedEntityMimeTypes$$InjectAdapter
    extends Binding<VersionedEntityMimeTypes>
    implements Provider<VersionedEntityMimeTypes> {

  public VersionedEntityMimeTypes$$InjectAdapter() {
    super("com.briviza.services.portfolio.operation.VersionedEntityMimeTypes", "members/com.briviza.services.portfolio.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
  }

  @Override
  public VersionedEntityMimeTypes get() {
    VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
    return result;
  }

}
