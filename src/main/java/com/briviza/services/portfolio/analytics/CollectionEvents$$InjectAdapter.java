/*
 * Builds and fills CollectionEvents objects for Dagger's object graph. attach looks up bindings
 * for the tracker, ReferralMetrics and SearchEvents by key, and get constructs the object with the
 * no-argument constructor before handing it to injectMembers. BannerEvents' adapter requests this
 * class in turn, so creating BannerEvents pulls in this whole chain. Calling get or injectMembers
 * before attach would dereference null bindings.
 */
package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for CollectionEvents.
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents>
        implements MembersInjector<CollectionEvents>, Provider<CollectionEvents> {
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<SearchEvents> _searchEvents;
    private Binding<AnalyticsTracker> _tracker;

    public CollectionEvents$$InjectAdapter() {
        // true marks the binding as singleton. That makes the instance whose cached collection
        // metrics BannerEvents reads through getStateData the same one the graph hands out
        // everywhere.
        super(
            "com.briviza.services.portfolio.analytics.CollectionEvents",
            "members/com.briviza.services.portfolio.analytics.CollectionEvents",
            true,
            CollectionEvents.class
        );
    }

    @Override
    public void attach(Linker linker) {
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding(
            "com.briviza.services.portfolio.analytics.AnalyticsTracker", CollectionEvents.class,
            getClass().getClassLoader()
        );
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding(
            "com.briviza.services.portfolio.analytics.metrics.ReferralMetrics", CollectionEvents.class,
            getClass().getClassLoader()
        );
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding(
            "com.briviza.services.portfolio.analytics.SearchEvents", CollectionEvents.class,
            getClass().getClassLoader()
        );
    }

    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings
    ) {
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_searchEvents);
    }

    @Override
    public CollectionEvents get() {
        CollectionEvents result = new CollectionEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CollectionEvents object) {
        // Each get call asks the bound provider. For singleton bindings such as SearchEvents,
        // every holder therefore receives the same instance.
        object._tracker = _tracker.get();
        object._referralMetrics = _referralMetrics.get();
        object._searchEvents = _searchEvents.get();
    }
}
