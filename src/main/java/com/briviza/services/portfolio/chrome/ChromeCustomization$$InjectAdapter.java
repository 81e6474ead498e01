package com.briviza.services.portfolio.chrome;

import com.briviza.services.portfolio.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code ChromeCustomization}.
 */
public final class ChromeCustomization$$InjectAdapter extends Binding<ChromeCustomization> implements MembersInjector<ChromeCustomization>, Provider<ChromeCustomization> {
  /**
   * Field injection bindings, filled by attach() before get() or injectMembers() is used.
   */
  private Binding<FontUtils> _fontUtils;
  private Binding<ChromeParser> _chromeParser;

  public ChromeCustomization$$InjectAdapter() {
    // The keys passed are the provide and members keys. The boolean marks the binding as a
    // singleton, matching @Singleton on the class.
    super("com.briviza.services.portfolio.chrome.ChromeCustomization", "members/com.briviza.services.portfolio.chrome.ChromeCustomization", true, ChromeCustomization.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  @SuppressWarnings("unchecked") // Explicit unchecked casting.
  public void attach(Linker linker) {
    // The keys are the fully qualified class names of the injected field types and must match the
    // bindings that provide them.
    _fontUtils = (Binding<FontUtils>)linker.requestBinding("com.briviza.services.portfolio.utils.FontUtils", ChromeCustomization.class, getClass().getClassLoader());
    _chromeParser = (Binding<ChromeParser>)linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeParser", ChromeCustomization.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve bindings/providers for this instances'
   * direct, non-static dependencies.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field dependencies, not constructor dependencies, so they go into the members set.
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_chromeParser);
  }

  /**
   * Used internally to create a fully-injected instance of {@code  ChromeCustomization}.
   */
  @Override 
  public ChromeCustomization get() {
    // The fields are set only after construction, which matches the class's no-arg constructor.
    ChromeCustomization result = new ChromeCustomization();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject dependencies into an instance of {@code ChromeCustomization}.
   */
  @Override 
  public void injectMembers(ChromeCustomization object) {
    object._fontUtils = _fontUtils.get();
    object._chromeParser = _chromeParser.get();
  }

}
