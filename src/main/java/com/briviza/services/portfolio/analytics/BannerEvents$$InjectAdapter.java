/*
 * Builds and fills BannerEvents objects for Dagger's object graph. attach resolves bindings for
 * the tracker, CollectionEvents and ReferralMetrics, and get calls the no-argument constructor.
 * get then passes the object to injectMembers, which copies each binding's current instance into
 * the package-visible fields. attach must run before get or injectMembers, because until then the
 * three binding fields are null.
 */
package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for BannerEvents.
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents>
        implements MembersInjector<BannerEvents>, Provider<BannerEvents> {
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<AnalyticsTracker> _tracker;

    public BannerEvents$$InjectAdapter() {
        // The first key lets the graph provide BannerEvents and the second lets it inject an
        // existing one. true marks the binding as singleton, which matches the class annotation.
        super(
            "com.briviza.services.portfolio.analytics.BannerEvents",
            "members/com.briviza.services.portfolio.analytics.BannerEvents",
            true,
            BannerEvents.class
        );
    }

    @Override
    public void attach(Linker linker) {
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding(
            "com.briviza.services.portfolio.analytics.AnalyticsTracker", BannerEvents.class,
            getClass().getClassLoader()
        );
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding(
            "com.briviza.services.portfolio.analytics.CollectionEvents", BannerEvents.class,
            getClass().getClassLoader()
        );
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding(
            "com.briviza.services.portfolio.analytics.metrics.ReferralMetrics", BannerEvents.class,
            getClass().getClassLoader()
        );
    }

    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings
    ) {
        // Only member bindings are reported here. getBindings stays empty because the constructor
        // takes no arguments.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_referralMetrics);
    }

    @Override
    public BannerEvents get() {
        BannerEvents result = new BannerEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BannerEvents object) {
        object._tracker = _tracker.get();
        object._collectionEvents = _collectionEvents.get();
        object._referralMetrics = _referralMetrics.get();
    }
}
