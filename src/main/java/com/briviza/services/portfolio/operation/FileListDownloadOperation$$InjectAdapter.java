/*
 * Dagger member injector for FileListDownloadOperation. attach asks the linker for bindings for
 * PurgeManager, FileUtils and the members binding of Operation. getDependencies reports all three
 * as member-injection dependencies. injectMembers fills the two fields and then hands the object
 * to the Operation binding. attach must run before injectMembers, because the binding fields stay
 * null until then.
 */
package com.briviza.services.portfolio.operation;

import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FileListDownloadOperation$$InjectAdapter extends Binding<FileListDownloadOperation> implements MembersInjector<FileListDownloadOperation> {
  private Binding<PurgeManager> _purgeManager;

  private Binding<FileUtils> _fileUtils;

  
  private Binding<Operation> supertype;

  public FileListDownloadOperation$$InjectAdapter() {
    // No provide key is passed, so this binding only injects members into an existing instance and
    // never constructs one.
    super(null, "members/com.briviza.services.portfolio.operation.FileListDownloadOperation", false, FileListDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.briviza.services.portfolio.operation.purge.PurgeManager", FileListDownloadOperation.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", FileListDownloadOperation.class, getClass().getClassLoader());
    
    // Requesting the superclass members binding lets fields declared in Operation be injected as
    // well.
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/com.briviza.services.portfolio.operation.Operation", FileListDownloadOperation.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_fileUtils);
    
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FileListDownloadOperation object) {
    object._purgeManager = _purgeManager.get();
    object._fileUtils = _fileUtils.get();
    
    // The subclass's own fields are set first, then the superclass's fields are filled through the
    // Operation binding.
    supertype.injectMembers(object);
  }

}
