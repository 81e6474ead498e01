/*
 * Lets a web view report page completion to its lifecycle delegate.
 */
package com.briviza.services.portfolio.content.delegates;

public interface IHtmlLifecycle
{
    void onPageFinished();
}
