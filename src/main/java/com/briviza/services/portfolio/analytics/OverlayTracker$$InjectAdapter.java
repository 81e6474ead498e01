/*
 * Fills the injected tracker field of an OverlayTracker that already exists. The OverlayTracker
 * constructor triggers this by injecting itself into the application graph. The provide key is
 * null and there is no get method, so the graph cannot create OverlayTracker itself. false leaves
 * it non-singleton, one object per overlay.
 */
package com.briviza.services.portfolio.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code OverlayTracker}.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
    private Binding<AnalyticsTracker> _tracker;

    public OverlayTracker$$InjectAdapter() {
        super(
            null,
            "members/com.briviza.services.portfolio.analytics.OverlayTracker",
            false,
            OverlayTracker.class
        );
    }

    @Override
    public void attach(Linker linker) {
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding(
            "com.briviza.services.portfolio.analytics.AnalyticsTracker", OverlayTracker.class,
            getClass().getClassLoader()
        );
    }

    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings
    ) {
        injectMembersBindings.add(_tracker);
    }

    @Override
    public void injectMembers(OverlayTracker object) {
        object._tracker = _tracker.get();
    }
}
