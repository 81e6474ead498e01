/*
 * A web view that shows an HTML card inside a collection tile. It loads the given URI scaled to
 * fit, with user interaction on. A private token keeps the card blocked from visibility until its
 * page finishes loading. At that point it fades in, and the block is lifted as the fade starts.
 */
package com.briviza.services.portfolio.browseview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.content.LoadPriority;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory;
import com.briviza.services.portfolio.webview.DpsAbstractWebView;
import com.briviza.services.portfolio.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * Custom Dps Asset view implementation for HTMLCard display
 */
public class HtmlCardWebView extends DpsAbstractWebView {

    /**
     * A private object used as an identity token. Only this instance holds it, so the add in the
     * constructor and the remove in onPageFinished always refer to the same blocker.
     */
    private final Object HTMLCARD_VISIBILITY_BLOCKER = new Object();

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    public HtmlCardWebView(final CollectionContext collectionContext, final DynamicContentContext dynamicContentContext, final Uri uri) {
        super(IDpsWebViewSetting.WebViewType.CARD, collectionContext, dynamicContentContext, "HTMLCard", false);

        // This check runs after the super constructor, so the parent has already been set up when
        // a null URI is rejected.
        if (uri == null) {
            throw new IllegalArgumentException("Uri is null");
        }

        _uri = uri;

        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;

        // The injected factory is read inside the constructor. The field must therefore already be
        // set when super returns, or this line throws a NullPointerException.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory, _threadUtils);

        postConstructInitialize();
        // The blocker is added only after postConstructInitialize. It stays until the fade-in in
        // onPageFinished begins.
        _lifecycleDelegate.addVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);

        final View webView = _dpsCordovaWebView.getView();
        webView.setContentDescription(dynamicContentContext.getDynamicContent().getTitle());
        // A pivot at (0, 0) anchors any scale or rotation applied to the web view at its top-left
        // corner.
        webView.setPivotX(0.0f);
        webView.setPivotY(0.0f);
        webView.setBackgroundColor(Color.TRANSPARENT);

    }

    @Override
    public void onPageFinished() {
        super.onPageFinished();

        final View webView = _dpsCordovaWebView.getView();
        // Fades the web view's alpha from 0 to 1 over 300 ms.
        final ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(webView, View.ALPHA, 0, 1);
        alphaAnimation.setDuration(300);
        alphaAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                // The blocker is lifted when the animation starts rather than when it ends. This
                // lets the card become visible while its alpha is still ramping up.
                getLifecycleDelegate().removeVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);
            }
        });
        alphaAnimation.start();

    }
}
