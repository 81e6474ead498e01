/*
 * Fills the injected fields of an existing ImageCardView from Dagger's object graph; it never
 * constructs the view itself. The Linker calls attach first, and it resolves one Binding for each
 * of the twelve injected fields plus the members binding of the superclass CardView.
 * getDependencies reports those bindings so the graph can check them. injectMembers then copies
 * one instance from each binding into the view's package-private fields, and ends by letting the
 * CardView binding fill the inherited fields. attach must run before getDependencies or
 * injectMembers, because until then every Binding field is null.
 */
package com.briviza.services.portfolio.browseview.view;

import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.analytics.BannerEvents;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationManager;
import com.briviza.services.portfolio.operation.download.ApplicationDownloadManager;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ImageCardView>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the ImageCardView class members</li>
 * <li>Locating the superclass of ImageCardView class</li>
 * </ul>
 */
public final class ImageCardView$$InjectAdapter extends Binding<ImageCardView> implements MembersInjector<ImageCardView> {
    /**
     * Each Binding field supplies the ImageCardView field with the same name; the value comes from
     * get() in injectMembers.
     */
    private Binding<SettingsService> _settingsService;
    private Binding<PreferencesService> _preferencesService;
    private Binding<BackgroundExecutor> _executor;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ArticleEvents> _articleEvents;
    private Binding<BannerEvents> _bannerEvents;
    private Binding<FontUtils> _fontUtils;
    private Binding<OperationManager> _operationManager;
    private Binding<ApplicationDownloadManager> _downloadManager;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<OperationFactory> _operationFactory;
    /**
     * Members injector for the superclass, so one injection pass also fills the fields that
     * CardView declares.
     */
    private Binding<CardView> supertype;

    public ImageCardView$$InjectAdapter() {
        // A null provide key plus a "members/" key means this binding only injects into instances
        // created elsewhere. The false flag makes it non-singleton, and ImageCardView.class is
        // recorded as the type that requires it.
        super(null, "members/com.briviza.services.portfolio.browseview.view.ImageCardView", false, ImageCardView.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified type name with no qualifier. ImageCardView
        // is named as the requiring type, and this adapter's class loader is used to resolve the
        // key.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", ImageCardView.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", ImageCardView.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", ImageCardView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", ImageCardView.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.CollectionEvents", ImageCardView.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.ArticleEvents", ImageCardView.class, getClass().getClassLoader());
        _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.BannerEvents", ImageCardView.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.FontUtils", ImageCardView.class, getClass().getClassLoader());
        _operationManager = (Binding<OperationManager>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationManager", ImageCardView.class, getClass().getClassLoader());
        _downloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("com.briviza.services.portfolio.operation.download.ApplicationDownloadManager", ImageCardView.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", ImageCardView.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.briviza.services.portfolio.operation.OperationFactory", ImageCardView.class, getClass().getClassLoader());
        // The "members/" prefix asks for CardView's members injector rather than a provider of
        // CardView. The two extra flags relax the usual checks for this superclass link.
        supertype = (Binding<CardView>) linker.requestBinding("members/com.briviza.services.portfolio.browseview.view.CardView", ImageCardView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All thirteen bindings are members-injection dependencies. getBindings stays empty
        // because this binding provides no instance of its own.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_articleEvents);
        injectMembersBindings.add(_bannerEvents);
        injectMembersBindings.add(_fontUtils);
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ImageCardView object) {
        // The fields are package-private in ImageCardView, which lets this same-package adapter
        // assign them directly. Each get() follows the scoping of that dependency's own binding.
        object._settingsService = _settingsService.get();
        object._preferencesService = _preferencesService.get();
        object._executor = _executor.get();
        object._threadUtils = _threadUtils.get();
        object._collectionEvents = _collectionEvents.get();
        object._articleEvents = _articleEvents.get();
        object._bannerEvents = _bannerEvents.get();
        object._fontUtils = _fontUtils.get();
        object._operationManager = _operationManager.get();
        object._downloadManager = _downloadManager.get();
        object._deviceUtils = _deviceUtils.get();
        object._operationFactory = _operationFactory.get();
        // The superclass fields are injected after this class's fields, so CardView's fields are
        // set by the time this method returns.
        supertype.injectMembers(object);
    }

}
