package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} for constructor-injected types.
 *
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  private Binding<AnalyticsTracker> _tracker ;
  private Binding<FileUtils> _fileUtils ;
  private Binding<UriUtils> _uriUtils ;

  public ExternalIntentHandler$$InjectAdapter() {
    // The keys are the fully qualified class name, plus a "members/" key for field injection. The
    // true marks the binding as a singleton.
    super("com.briviza.services.portfolio.utils.ExternalIntentHandler", "members/com.briviza.services.portfolio.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  public void attach(Linker linker) {
    // Dependencies are looked up by fully qualified key strings, so renaming or moving these
    // classes means changing the keys here.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.briviza.services.portfolio.analytics.AnalyticsTracker", ExternalIntentHandler.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FileUtils", ExternalIntentHandler.class, getClass().getClassLoader());
    _uriUtils = (Binding<UriUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.UriUtils", ExternalIntentHandler.class, getClass().getClassLoader());
  }

  /**
   * Adds the dependencies of this binding to {@code dependencies}.
   * Optionally you can provide the set of all requested static injections
   * in {@code getBindings}. You can either add the bindings from the
   * linker or create new bindings that delegate to the (empty) bindings of
   * your static injections.
   *
   * <p/> This method is invoked on each registered binding before the
   * binding graph is linked.
   *
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are field dependencies, not constructor parameters, so they are registered as
    // members-injection bindings.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_uriUtils);
  }

  /**
   * Returns an injected instance.
   */
  @Override 
  public ExternalIntentHandler get() {
    // The constructor already injects through the application graph, and injectMembers then
    // assigns the fields again from these bindings.
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  /**
   * Injects instance members on {@code object}.
   */
  @Override 
  public void injectMembers(ExternalIntentHandler object) {
    object._tracker = _tracker.get();
    object._fileUtils = _fileUtils.get();
    object._uriUtils = _uriUtils.get();
  }
}
