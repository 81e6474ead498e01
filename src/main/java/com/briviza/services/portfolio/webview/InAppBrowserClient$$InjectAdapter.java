package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@code Binding<InAppBrowserClient>} for injecting members on InAppBrowserClient.
 * Note that this only handles hook (field and method)
 * injection. Constructor injection is handled separately.
 */
public final class InAppBrowserClient$$InjectAdapter extends Binding<InAppBrowserClient> implements MembersInjector<InAppBrowserClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public InAppBrowserClient$$InjectAdapter() {
    // The null provide key and false singleton flag make this a members-only binding, keyed by the
    // members/ prefix and the class name.
    super(null, "members/com.briviza.services.portfolio.webview.InAppBrowserClient", false, InAppBrowserClient.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys must equal the injected types' fully qualified names, or no binding matches.
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", InAppBrowserClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.SharedResourceUtils", InAppBrowserClient.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings this adapter depends on to the given sets.
   */
  @SuppressWarnings("unchecked")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Lists only member-injection dependencies. getBindings stays empty since no constructor is
    // injected.
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies using the bindings provided in attach.
   *
   */
  @Override
  public void injectMembers(InAppBrowserClient object) {
    // Requires attach to have run first, and values come from get() on each injection.
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
