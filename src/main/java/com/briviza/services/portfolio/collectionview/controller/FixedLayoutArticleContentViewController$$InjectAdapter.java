/*
 * Injects the dependency fields of FixedLayoutArticleContentViewController through the Dagger 1
 * object graph. The linker first calls attach to resolve one binding per field plus one members
 * binding for the superclass. getDependencies then reports those bindings so the graph can link
 * and check them. injectMembers copies an instance from each binding into the controller's fields
 * and then lets the superclass binding fill the inherited fields, so attach must finish before any
 * injection.
 */
package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.content.ContentFactory;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.content.overlays.OverlayFactory;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection binding to content view controller types.
 */
public final class FixedLayoutArticleContentViewController$$InjectAdapter extends Binding<FixedLayoutArticleContentViewController> implements MembersInjector<FixedLayoutArticleContentViewController> {
    
    /**
     * Each binding field stays null until attach runs, so calling injectMembers on an unattached
     * adapter fails with a NullPointerException.
     */
    private Binding<ViewFactory> _viewFactory;
    private Binding<ContentFactory> _contentFactory;
    private Binding<OverlayFactory> _overlayFactory;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    /**
     * The members-only binding for the abstract parent class, used so the fields the parent
     * declares are filled as well.
     */
    private Binding<AbstractArticleContentViewController> supertype;

    /**
     * The null provide key makes this a members-only binding: it fills fields of an existing
     * controller but never constructs one. The key starts with "members/" and singleton is false.
     */
    public FixedLayoutArticleContentViewController$$InjectAdapter() {
        super(null, "members/com.briviza.services.portfolio.collectionview.controller.FixedLayoutArticleContentViewController", false, FixedLayoutArticleContentViewController.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified type names. The requesting class is passed so resolution errors
        // can name who needed the binding, and this adapter's class loader is used to find further
        // adapters.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.factories.ViewFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.briviza.services.portfolio.content.ContentFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.briviza.services.portfolio.content.overlays.OverlayFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.briviza.services.portfolio.content.MemoryManager", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
        // The "members/" prefix asks for the parent's members injector rather than a provider of
        // AbstractArticleContentViewController instances.
        supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.briviza.services.portfolio.collectionview.controller.AbstractArticleContentViewController", FixedLayoutArticleContentViewController.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into getBindings, because
        // this adapter is only ever used to inject members.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_contentFactory);
        injectMembersBindings.add(_overlayFactory);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FixedLayoutArticleContentViewController object) {
        // Each get() asks the linked binding for an instance, which is then written straight into
        // the controller's package-visible field.
        object._viewFactory = _viewFactory.get();
        object._contentFactory = _contentFactory.get();
        object._overlayFactory = _overlayFactory.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
        object._preferencesService = _preferencesService.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        // The parent's fields are injected last, after the fields declared by the subclass.
        supertype.injectMembers(object);
    }

}
