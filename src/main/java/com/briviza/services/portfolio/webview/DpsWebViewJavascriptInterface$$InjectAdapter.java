package com.briviza.services.portfolio.webview;

import com.briviza.services.portfolio.utils.ExternalIntentHandler;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@code Binding<DpsWebViewJavascriptInterface>} for injecting members on DpsWebViewJavascriptInterface.
 * Note that this only handles hook (field and method)
 * injection. Constructor injection is handled separately.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<ThreadUtils> _threadUtils;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    // The null provide key and false singleton flag make this a members-only binding, keyed by the
    // members/ prefix plus the class name.
    super(null, "members/com.briviza.services.portfolio.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names, so a rename of either type must be mirrored here or no
    // binding matches.
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.briviza.services.portfolio.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings this adapter depends on to the given sets.
   */
  @SuppressWarnings("unchecked")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Lists only member-injection dependencies. getBindings stays empty because no constructor is
    // injected.
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies using the bindings provided in attach.
   *
   */
  @Override
  public void injectMembers(DpsWebViewJavascriptInterface object) {
    // attach must have run first, and each injection calls get() anew on the bindings.
    object._externalIntentHandler = _externalIntentHandler.get();
    object._threadUtils = _threadUtils.get();
  }
}
