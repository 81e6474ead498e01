package com.briviza.services.portfolio.chrome;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code ChromeParser}.
 */
public final class ChromeParser$$InjectAdapter extends Binding<ChromeParser> implements Provider<ChromeParser> {

  /**
   * The parser has no injected dependencies, so no attach() or dependency set is needed.
   */
  public ChromeParser$$InjectAdapter() {
    super("com.briviza.services.portfolio.chrome.ChromeParser", "members/com.briviza.services.portfolio.chrome.ChromeParser", true, ChromeParser.class);
  }

  /**
   * Used internally to create a fully-injected instance of {@code  ChromeParser}.
   */
  @Override 
  public ChromeParser get() {
    // Each call creates a new instance, and the singleton flag passed above governs reuse.
    ChromeParser result = new ChromeParser();
    return result;
  }

}
