/*
 * Dagger members-injection adapter for JupiterHtmlContract: attach resolves the ThreadUtils
 * binding through the linker, getDependencies reports it as a member dependency, and injectMembers
 * writes its value into the field, so attach must run before injectMembers.
 */
package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JupiterHtmlContract$$InjectAdapter extends Binding<JupiterHtmlContract> implements MembersInjector<JupiterHtmlContract> {
  private Binding<ThreadUtils> _threadUtils;

  public JupiterHtmlContract$$InjectAdapter() {
    // A null provide key and the members-prefixed key make this binding fill fields of an existing
    // object rather than construct one.
    super(null, "members/com.briviza.services.portfolio.webview.JupiterHtmlContract", false, JupiterHtmlContract.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", JupiterHtmlContract.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(JupiterHtmlContract object) {
    // Fails with a NullPointerException if attach has not yet set the binding.
    object._threadUtils = _threadUtils.get();
  }

}
