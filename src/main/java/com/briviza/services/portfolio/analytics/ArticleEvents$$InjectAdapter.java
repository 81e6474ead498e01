/*
 * Creates ArticleEvents instances and injects its five fields: the tracker, collection events,
 * referral metrics, search events and settings. attach resolves each binding by its class-name
 * key, and getDependencies reports all five as members-injection dependencies. get builds the
 * object with its empty constructor, then injectMembers assigns each field from its binding.
 */
package com.briviza.services.portfolio.analytics;

import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents> implements MembersInjector<ArticleEvents>, Provider<ArticleEvents>{

  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics>  _referralMetrics;
  private Binding<SearchEvents>     _searchEvents;
  private Binding<SettingsService>     _settingsService;
  private Binding<AnalyticsTracker> _tracker;

  public ArticleEvents$$InjectAdapter() {
    // The third argument marks this binding as a singleton. The second key, prefixed with
    // members/, is the one used when only field injection is requested.
    super("com.briviza.services.portfolio.analytics.ArticleEvents", "members/com.briviza.services.portfolio.analytics.ArticleEvents", true, ArticleEvents.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // These lookups run in a different order from the field declarations. The order does not
    // matter because each result goes to its own field, but every binding stays null until attach
    // completes.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.briviza.services.portfolio.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.briviza.services.portfolio.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.SearchEvents", ArticleEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", ArticleEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public ArticleEvents get() {
    ArticleEvents result = new ArticleEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleEvents object) {
    // Fields are assigned directly, so ArticleEvents must keep them visible to this package and
    // non-final.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
    object._settingsService = _settingsService.get();
  }
}
