package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ArticleViewUtils>} implementation which satisfies JIT injections of ArticleViewUtils.
 */
public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;

  /**
   * Creates a new instance of the {@code ArticleViewUtils} injection
   * adapter.
   */
  public ArticleViewUtils$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching @Singleton on ArticleViewUtils.
    super("com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils", "members/com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked") @Override
  public void attach(Linker linker) {
    // Dependencies are resolved here by key. get() and injectMembers() rely on these fields being
    // linked first.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", ArticleViewUtils.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are field-injected, so they go in the members set. The constructor takes
    // none, so getBindings stays empty.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
  }

  /**
   * Returns the fully-injected {@code ArticleViewUtils} instance.
   */
  @SuppressWarnings("unchecked")
  @Override
  public ArticleViewUtils get() {
    // The no-argument constructor runs first. The fields stay null until injectMembers fills them.
    ArticleViewUtils result = new ArticleViewUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(ArticleViewUtils object) {
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
  }

}
