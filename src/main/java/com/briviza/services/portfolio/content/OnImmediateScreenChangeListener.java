package com.briviza.services.portfolio.content;

/**
 * Notified immediately when content exits or enters the screen.
 */
public interface OnImmediateScreenChangeListener {

  /**
   * Called immediately when the content exits the screen.
   */
  public void onImmediateScreenExit();

  /**
   * Called immediately when the content enters the screen.
   */
  public void onImmediateScreenEnter();
}
