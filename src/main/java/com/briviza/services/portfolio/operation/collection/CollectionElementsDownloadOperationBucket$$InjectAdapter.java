/*
 * Performs Dagger 1 members injection for CollectionElementsDownloadOperationBucket. attach
 * obtains the OperationFactory binding and the OperationBucket superclass members binding from the
 * linker, and getDependencies reports both. injectMembers assigns the factory before letting the
 * superclass binding inject its own fields. The null provide key means the graph never creates the
 * bucket; callers build it with its collection arguments and then inject it.
 */
package com.briviza.services.portfolio.operation.collection;

import com.briviza.services.portfolio.operation.OperationBucket;
import com.briviza.services.portfolio.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionElementsDownloadOperationBucket$$InjectAdapter
    extends Binding<CollectionElementsDownloadOperationBucket>
    implements MembersInjector<CollectionElementsDownloadOperationBucket> {
  /**
   * Both fields stay null until attach runs, and injectMembers dereferences them.
   */
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
    super(null, "members/com.briviza.services.portfolio.operation.collection.CollectionElementsDownloadOperationBucket", false, CollectionElementsDownloadOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.briviza.services.portfolio.operation.OperationBucket", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionElementsDownloadOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    // Superclass injection comes second, after this class's factory field is set.
    supertype.injectMembers(object);
  }

}
