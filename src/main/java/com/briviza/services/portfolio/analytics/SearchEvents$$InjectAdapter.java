/*
 * Builds and fills SearchEvents objects for Dagger's object graph. attach resolves the tracker and
 * ReferralMetrics bindings, and get constructs the object with the no-argument constructor before
 * injecting the two fields. CollectionEvents' adapter also requests SearchEvents, so the singleton
 * flag keeps the search term and cached state shared between the two.
 */
package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for SearchEvents.
 */
public final class SearchEvents$$InjectAdapter extends Binding<SearchEvents>
        implements MembersInjector<SearchEvents>, Provider<SearchEvents> {
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<AnalyticsTracker> _tracker;

    public SearchEvents$$InjectAdapter() {
        super(
            "com.briviza.services.portfolio.analytics.SearchEvents",
            "members/com.briviza.services.portfolio.analytics.SearchEvents",
            true,
            SearchEvents.class
        );
    }

    @Override
    public void attach(Linker linker) {
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding(
            "com.briviza.services.portfolio.analytics.AnalyticsTracker", SearchEvents.class,
            getClass().getClassLoader()
        );
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding(
            "com.briviza.services.portfolio.analytics.metrics.ReferralMetrics", SearchEvents.class,
            getClass().getClassLoader()
        );
    }

    /**
     * getBindings is left empty because construction needs no arguments. Only the two field
     * bindings are declared, which tells the linker what this binding relies on.
     */
    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings
    ) {
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_referralMetrics);
    }

    @Override
    public SearchEvents get() {
        SearchEvents result = new SearchEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SearchEvents object) {
        object._tracker = _tracker.get();
        object._referralMetrics = _referralMetrics.get();
    }
}
