/*
 * Dagger members-injection binding for StorageLocation: attach asks the linker for the
 * StorageUtils and FileUtils bindings, getDependencies reports both as member dependencies, and
 * injectMembers copies their values into the object's fields. attach must run before
 * injectMembers, since both binding fields stay null until then.
 */
package com.briviza.services.portfolio.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<StorageLocation>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Handling circular dependencies
 * <li>Injecting the injectable fields.
 * <li>Delegation to the supertype's bindings for inherited bindings.
 * </ul>
 *
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation> implements MembersInjector<StorageLocation> {
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public StorageLocation$$InjectAdapter() {
    // A null provide key and a false singleton flag mean this adapter only fills fields of an
    // existing StorageLocation and never constructs one.
    super(null, "members/com.briviza.services.portfolio.utils.StorageLocation", false, StorageLocation.class);
  }

  @Override
  public void attach(Linker linker) {
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.StorageUtils", StorageLocation.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", StorageLocation.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in injectMembersBindings rather than getBindings because they feed fields, not a
    // constructor.
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public void injectMembers(StorageLocation object) {
    // StorageLocation's constructors call inject(this) before touching _fileUtils, so these fields
    // are set before first use.
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
