/*
 * Dagger members-injection binding for WebOverlayView. The Linker first resolves two bindings in
 * attach, and getDependencies then reports both as members-injection dependencies. injectMembers
 * assigns the lifecycle-delegate factory field and passes the object to the DpsAbstractWebView
 * members binding. attach must run before injectMembers, or both binding fields are still null.
 */
package com.briviza.services.portfolio.content.overlays.web;

import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory;
import com.briviza.services.portfolio.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This is a class which takes inject members information from the Dagger framework and
 * pushes it into WebOverlayView.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView>
{
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> dpsAbstractWebViewBinding;

    public WebOverlayView$$InjectAdapter() {
        // No provide key is passed, only the members key, so this binding injects fields into an
        // existing WebOverlayView rather than constructing one.
        super(null, "members/com.briviza.services.portfolio.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class, getClass().getClassLoader());
        // The "members/" key asks for the superclass's members injector, so fields declared on
        // DpsAbstractWebView get injected through this adapter as well.
        dpsAbstractWebViewBinding = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.briviza.services.portfolio.webview.DpsAbstractWebView", WebOverlayView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into the members set, not the get set, because neither is needed to build an
        // instance.
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(dpsAbstractWebViewBinding);
    }

    @Override
    public void injectMembers(WebOverlayView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        // Superclass fields are injected after this class's own field.
        dpsAbstractWebViewBinding.injectMembers(object);
    }
}
