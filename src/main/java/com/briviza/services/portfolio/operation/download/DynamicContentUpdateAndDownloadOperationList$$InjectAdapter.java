/*
 * Supplies Dagger's member injection for DynamicContentUpdateAndDownloadOperationList. attach
 * resolves bindings for ArticleViewUtils and OperationFactory, plus the members binding of
 * OperationList. getDependencies lists all three as member-injection dependencies. injectMembers
 * sets the two package-visible fields and then injects the OperationList part of the same object.
 * attach must precede injectMembers, since the binding fields are null until it runs.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.briviza.services.portfolio.operation.download.DynamicContentUpdateAndDownloadOperationList}
 */
public final class DynamicContentUpdateAndDownloadOperationList$$InjectAdapter extends Binding<DynamicContentUpdateAndDownloadOperationList> implements MembersInjector<DynamicContentUpdateAndDownloadOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationFactory> _operationFactory;
  /**
   * Members-only binding of OperationList, used so fields declared for injection in the parent are
   * also filled.
   */
  private Binding<OperationList> supertype;

  public DynamicContentUpdateAndDownloadOperationList$$InjectAdapter() {
    // Not a singleton and without a provider key. The object is constructed by its own
    // four-argument constructor, and this binding only fills its fields.
    super(null, "members/com.briviza.services.portfolio.operation.download.DynamicContentUpdateAndDownloadOperationList", NOT_SINGLETON, DynamicContentUpdateAndDownloadOperationList.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    // The "members/" key targets OperationList's injectable fields rather than a constructor.
    supertype = (Binding<OperationList>)linker.requestBinding("members/com.briviza.services.portfolio.operation.OperationList", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to obtain dependencies for methods annotated with
   * {@literal @}{@link javax.inject.Inject} or {@literal @}{@link dagger.Provides}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_operationFactory);
    // All three bindings are member-injection dependencies, and none of them is needed to
    // construct the list.
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentUpdateAndDownloadOperationList object) {
    object._articleViewUtils = _articleViewUtils.get();
    object._operationFactory = _operationFactory.get();
    // The parent's fields are filled after this class's own fields.
    supertype.injectMembers(object);
  }

}
