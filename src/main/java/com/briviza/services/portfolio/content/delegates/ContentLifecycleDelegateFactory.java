/*
 * Injected singleton that builds the two lifecycle delegate subclasses. It passes every argument
 * straight to their constructors, so code outside this package obtains the HTML delegate through
 * here. It holds no state, so one shared instance serves every caller.
 */
package com.briviza.services.portfolio.content.delegates;

import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.content.LoadPriority;
import com.briviza.services.portfolio.content.overlays.web.WebOverlayView;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.webview.DpsAbstractWebView;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory
{

	/**
	 * The no-argument constructor lets the dependency injector create the singleton.
	 */
	@Inject
	public ContentLifecycleDelegateFactory()
	{
		//
		// Do nothing
		//
	}



	public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(DpsAbstractWebView dpsAbstractWebView, LoadPriority.ContentType contentType, SignalFactory signalFactory, ThreadUtils threadUtils)
	{
		return new HtmlAssetLifecycleDelegate(dpsAbstractWebView, contentType, signalFactory, threadUtils);
	}



	/**
	 * The web overlay settings, including autoStartDelay, are forwarded unchanged and are not
	 * checked here.
	 */
	public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView overlay, boolean shouldAutoStart, int autoStartDelay, CollectionContext collectionContext, 
			Executor postParseExecutor, SignalFactory signalFactory, ThreadUtils threadUtils)
	{
		return new WebOverlayLifecycleDelegate(overlay, shouldAutoStart, autoStartDelay, collectionContext, postParseExecutor, signalFactory, threadUtils);
	}
}
