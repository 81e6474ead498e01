/*
 * Fills the eight injected fields of a MeteringDwellManager from Dagger's object graph. The linker
 * first calls attach, which looks up one binding per dependency by its fully qualified type name.
 * getDependencies then reports those bindings as members-injection dependencies so the graph can
 * link them. injectMembers runs last: it pulls an instance from each binding and assigns it to the
 * field of the same name on the target object. The fields, the keys in attach, the dependency set
 * and the assignments must be changed together when a dependency is added or removed.
 */
package com.briviza.services.portfolio.collectionview.paywall;

import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for
 * {@code MeteringDwellManager}.
 *
 */
public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager> implements MembersInjector<MeteringDwellManager> {

    /**
     * One binding per injected field of MeteringDwellManager; each stays null until attach assigns
     * it, so attach has to run before injectMembers.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntitlementService> _entitlementService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<ArticleEvents> _articleEvents;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;

    /**
     * Creates a new instance of the injector for {@code MeteringDwellManager}.
     */
    public MeteringDwellManager$$InjectAdapter() {

        // Passes no provide key and only a "members/" key for the class, so this binding injects
        // fields into an instance created elsewhere and never constructs one; false marks it as
        // not a singleton, and MeteringDwellManager is named as the class requiring it.
        super(
                null,
                "members/"
                        + "com.briviza.services.portfolio.collectionview.paywall.MeteringDwellManager", false,
                MeteringDwellManager.class
        );
    }

    /**
     * The unchecked casts hold because each requested key is the fully qualified name of the type
     * the result is cast to.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {

        // MeteringDwellManager is passed as the requester, so a binding that cannot be found is
        // reported against that class.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService",
                                                                                  MeteringDwellManager.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding( "com.briviza.services.portfolio.utils.DeviceUtils",
                                                                    MeteringDwellManager.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding( "com.briviza.services.portfolio.configuration.SettingsService",
                                                                            MeteringDwellManager.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding( "com.briviza.services.portfolio.utils.concurrent.ThreadUtils",
                                                                    MeteringDwellManager.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>)linker.requestBinding( "com.briviza.services.portfolio.analytics.ArticleEvents",
                                                                        MeteringDwellManager.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding( "com.briviza.services.portfolio.chrome.ChromeCustomization", MeteringDwellManager.class,
                                                                                    getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>)linker.requestBinding( "com.briviza.services.portfolio.utils.FontUtils",
                                                                MeteringDwellManager.class,
                                                                getClass().getClassLoader());
    }

    /**
     * Only the members-injection set is filled, because MeteringDwellManager receives these
     * dependencies through fields rather than through a provision; getBindings is left untouched.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_articleEvents);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
    }

    @Override
    public void injectMembers(MeteringDwellManager object) {

        // These assignments write straight into MeteringDwellManager's package-private @Inject
        // fields, which is why this adapter has to sit in the same package.
        object._executor = _executor.get();
        object._entitlementService = _entitlementService.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._threadUtils = _threadUtils.get();
        object._articleEvents = _articleEvents.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
    }
}
