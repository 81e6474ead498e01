/*
 * Supplies Dagger field injection for HtmlCardWebView. It fills the view's own
 * lifecycle-delegate-factory field and then hands the same object to the parent class's members
 * binding. attach must run before getDependencies or injectMembers, because it resolves both
 * bindings that they use.
 */
package com.briviza.services.portfolio.browseview.view;

import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory;
import com.briviza.services.portfolio.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This code is auto-generated. Modifications may be overwritten!
 */
public final class HtmlCardWebView$$InjectAdapter extends Binding<HtmlCardWebView>
    implements MembersInjector<HtmlCardWebView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;

  private Binding<DpsAbstractWebView> supertype;

  public HtmlCardWebView$$InjectAdapter() {
    // The first argument is the provide key, and it is null here. The binding is known only under
    // its "members/" key, so it can inject fields into an existing instance but never constructs
    // one. The false argument marks it as not a singleton.
    super(null, "members/com.briviza.services.portfolio.browseview.view.HtmlCardWebView", false, HtmlCardWebView.class);
  }

  @Override
  public void attach(Linker linker) {
	  _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory", HtmlCardWebView.class, getClass().getClassLoader());
	  // Asks for the parent class's members binding, so that fields declared on DpsAbstractWebView
	  // also get injected when this view is injected.
	  supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.briviza.services.portfolio.webview.DpsAbstractWebView", HtmlCardWebView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlCardWebView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // The subclass field is set before the parent's fields are injected.
    supertype.injectMembers(object);
  }
}
