/*
 * Injects the ContentFactory and ArticleViewUtils fields of an HtmlArticleContentViewController
 * through Dagger's runtime linker. attach has to run first so that the three bindings are
 * resolved. getDependencies then reports them as members-injection dependencies. injectMembers
 * copies the provided values into the object and passes it on to the superclass's members binding,
 * which fills in the inherited fields.
 */
package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.content.ContentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** Dagger binding for dependency injection */
public final class HtmlArticleContentViewController$$InjectAdapter extends Binding<HtmlArticleContentViewController> implements MembersInjector<HtmlArticleContentViewController> {
  private Binding<ContentFactory> _contentFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<AbstractArticleContentViewController> supertype;

  public HtmlArticleContentViewController$$InjectAdapter() {
    // The null provide key and the "members/" key make this a members-only binding rather than a
    // constructor provider, and false marks it as not a singleton.
    super(null, "members/com.briviza.services.portfolio.collectionview.controller.HtmlArticleContentViewController", false, HtmlArticleContentViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.briviza.services.portfolio.content.ContentFactory", HtmlArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class, getClass().getClassLoader());
    // The extra arguments (false, true) accept a superclass binding even when the superclass
    // declares no injected fields.
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.briviza.services.portfolio.collectionview.controller.AbstractArticleContentViewController", HtmlArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlArticleContentViewController object) {
    // This depends on attach having run, because before that the binding fields are still null.
    object._contentFactory = _contentFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    supertype.injectMembers(object);
  }
}
