/*
 * Dagger 1 members-injection binding for DynamicContentDownloadAndParseOperation. It fills the
 * operation's four @Inject fields, then hands the same instance to the binding of
 * AbstractDynamicContentDownloadOperation for inherited members. attach must run before
 * injectMembers, because every binding field stays null until the linker resolves it by key.
 * getDependencies reports all five bindings, so the object graph can link and validate them
 * together.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for a non-constructor member
 */
public final class DynamicContentDownloadAndParseOperation$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperation> implements MembersInjector<DynamicContentDownloadAndParseOperation>{

  /**
   * Binding for the parent class's members, keyed with the "members/" prefix rather than by type.
   */
  private Binding<AbstractDynamicContentDownloadOperation> supertype;
  private Binding<BackgroundExecutor> _executor;
  private Binding<LoggingService> _loggingService;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public DynamicContentDownloadAndParseOperation$$InjectAdapter() {
    // The provide key is null because this binding only injects an instance the caller already
    // constructed; false marks it non-singleton, and the class is recorded as the requester.
    super(null, "members/com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperation", false, DynamicContentDownloadAndParseOperation.class);
  }

  /**
   * Used internally to link bindings/provider together
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each field type is requested by its fully qualified class name, with this operation class as
    // the requester shown in linking errors.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", DynamicContentDownloadAndParseOperation.class, getClass()
        .getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.briviza.services.portfolio.logging.LoggingService", DynamicContentDownloadAndParseOperation.class, getClass()
        .getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", DynamicContentDownloadAndParseOperation.class,
        getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FontUtils", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());     
    // The trailing false lets the parent link even if it declares no injectable members of its
    // own.
    supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding(
        "members/com.briviza.services.portfolio.operation.download.AbstractDynamicContentDownloadOperation", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader(), false,
        true);
  }

  /**
   * Adds the member bindings this injector depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are members-injection dependencies and none are get-bindings, since this binding
    // never provides a new instance.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * then lets the supertype binding inject its members.
   */
  @Override
  public void injectMembers(DynamicContentDownloadAndParseOperation object) {
    // Own fields are assigned before the supertype binding runs; each get returns whatever value
    // its linked binding supplies.
    object._executor = _executor.get();
    object._loggingService = _loggingService.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
    // The parent binding receives the same object and fills the members declared on
    // AbstractDynamicContentDownloadOperation.
    supertype.injectMembers(object);
  }

}
