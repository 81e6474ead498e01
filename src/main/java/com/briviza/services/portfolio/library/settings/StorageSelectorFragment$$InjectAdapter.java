package com.briviza.services.portfolio.library.settings;

import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.StorageUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code StorageSelectorFragment}'s constructor and its members.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {

  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // The provide key is the class name and the members key adds "members/". False means get()
    // builds a new fragment on each call instead of reusing one.
    super("com.briviza.services.portfolio.library.settings.StorageSelectorFragment", "members/com.briviza.services.portfolio.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key must match the dependency's fully qualified class name. Renaming one of these
    // classes without changing the string breaks linking.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve the set of all dependencies of the bindings/providers.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so every dependency is a members-injection one and
    // getBindings stays empty.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<StorageSelectorFragment>}.
   */
  @Override
  public StorageSelectorFragment get() {
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, 
   * satisfying the contract for {@code MembersInjector<StorageSelectorFragment>}.
   */
  @Override
  public void injectMembers(StorageSelectorFragment object) {
    // attach must have run first. These values overwrite whatever the constructor's own graph
    // injection set.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
