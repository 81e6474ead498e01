/*
 * Injects the fields of a SharedResourcesDownloadOperationBucket through Dagger. attach looks up a
 * binding for the OperationFactory and a members binding for the OperationBucket superclass.
 * getDependencies reports both so the linker can resolve them. injectMembers then sets the factory
 * field and passes the object on to the superclass binding. attach must run before injectMembers,
 * because both binding fields stay null until then.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.operation.OperationBucket;
import com.briviza.services.portfolio.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation that provides dependency injection for the {@link MembersInjector} pattern.
 *
 * @see SharedResourcesDownloadOperationBucket
 */
public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket>
    implements MembersInjector<SharedResourcesDownloadOperationBucket>{
  /**
   * Source of the instance copied into the target's _operationFactory on each injection.
   */
  private Binding<OperationFactory> _operationFactory;
  /**
   * Members-only binding for OperationBucket, so that fields declared on the superclass are
   * injected as well.
   */
  private Binding<OperationBucket> supertype;

  public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
    // A null provide key together with the "members/" key makes this a members-injection binding
    // only, and false marks it as not a singleton.
    super(null, "members/com.briviza.services.portfolio.operation.download.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
    // The extra flags let the superclass have no injectable members and mark the request as a
    // library binding.
    supertype = (Binding<OperationBucket>)linker.requestBinding("members/com.briviza.services.portfolio.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcesDownloadOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    // The superclass fields are filled after this class's own field.
    supertype.injectMembers(object);
  }

}
