/*
 * Supplies Dagger's member injection for DynamicContentDownloadAndParseOperationBucket. attach
 * asks the Linker for bindings of OperationFactory, PurgeManager and SharedResourceUtils, plus the
 * members binding of OperationBucket. getDependencies reports those four as member-injection
 * dependencies. injectMembers fills the three package-visible fields and then passes the object to
 * the OperationBucket binding. attach must run before injectMembers, because the binding fields
 * stay null until the Linker resolves them.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.operation.OperationBucket;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperationBucket}
 */
public final class DynamicContentDownloadAndParseOperationBucket$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperationBucket> implements MembersInjector<DynamicContentDownloadAndParseOperationBucket> {
  /**
   * Each field is resolved in attach. Its get() in injectMembers yields the instance assigned to
   * the bucket field of the same name.
   */
  private Binding<OperationFactory> _operationFactory;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  /**
   * Members-only binding of the parent class, so the fields OperationBucket declares for injection
   * are filled on the same object.
   */
  private Binding<OperationBucket> supertype;

  public DynamicContentDownloadAndParseOperationBucket$$InjectAdapter() {
    // No provider key is given and the binding is not a singleton. The "members/" key means this
    // binding only injects fields into an instance built elsewhere, here through the bucket's own
    // three-argument constructor.
    super(null, "members/com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperationBucket", NOT_SINGLETON, DynamicContentDownloadAndParseOperationBucket.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.briviza.services.portfolio.operation.purge.PurgeManager", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.SharedResourceUtils", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    // Unlike the three field bindings, this request uses a "members/" key, so it targets
    // OperationBucket's injectable fields rather than a way to construct one.
    supertype = (Binding<OperationBucket>)linker.requestBinding("members/com.briviza.services.portfolio.operation.OperationBucket", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to obtain dependencies for methods annotated with
   * {@literal @}{@link javax.inject.Inject} or {@literal @}{@link dagger.Provides}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Each binding goes into the member-injection set, because none of them is used to construct
    // the bucket.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentDownloadAndParseOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // The parent's fields are filled after this class's own three, and all of them must be set
    // before the bucket starts running operations.
    supertype.injectMembers(object);
  }

}
