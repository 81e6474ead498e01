/*
 * Fills the @Inject fields of CollectionActivity through dagger's Binding protocol, and can also
 * build a new activity. attach() asks the Linker for one Binding per dependency, keyed by the
 * dependency's fully qualified class name. getDependencies() reports every one of those bindings
 * to the linker. injectMembers() copies each binding's get() result into the matching
 * package-visible field of the activity, then hands the same object to the DpsActivity members
 * binding. attach() must run before injectMembers() or get(), because until then every Binding
 * field is null.
 */
package com.briviza.services.portfolio.collectionview;

import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.analytics.SearchEvents;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils;
import com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory;
import com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector;
import com.briviza.services.portfolio.collectionview.gesture.DpsGestureListener;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.content.RendererFactory;
import com.briviza.services.portfolio.image.BitmapFactory;
import com.briviza.services.portfolio.preflightview.PreflightModel;
import com.briviza.services.portfolio.push.PushService;
import com.briviza.services.portfolio.socialshare.SocialShareService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * One instance serves as the activity's binding, its members injector and its provider. It can
 * fill an activity the framework already created, or create and fill a new one through get().
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements MembersInjector<CollectionActivity>, Provider<CollectionActivity> {
  private Binding<SocialShareService> _socialShareService;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<DpsGestureListener> _gestureListener;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<PreflightModel> _preflightModel;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PushService> _pushService;
  private Binding<SearchEvents> _searchEvents;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DpsActivity> supertype;

  /**
   * The first key is the provide key, the plain class name. The second is the members-injection
   * key with the "members/" prefix. false marks the binding as not singleton-scoped, so each get()
   * builds a fresh activity. The class object is recorded as the binding's requiring origin.
   */
  public CollectionActivity$$InjectAdapter() {
    super("com.briviza.services.portfolio.collectionview.CollectionActivity", "members/com.briviza.services.portfolio.collectionview.CollectionActivity", false, CollectionActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Every request names the needed type by its fully qualified class name and records
    // CollectionActivity as the requester. This adapter's class loader is passed for resolving the
    // dependency. The request order here matches the assignment order in injectMembers.
    _socialShareService = (Binding<SocialShareService>) linker.requestBinding("com.briviza.services.portfolio.socialshare.SocialShareService", CollectionActivity.class, getClass().getClassLoader());
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.briviza.services.portfolio.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.briviza.services.portfolio.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
    _gestureListener = (Binding<DpsGestureListener>) linker.requestBinding("com.briviza.services.portfolio.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.briviza.services.portfolio.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.briviza.services.portfolio.utils.PreferencesService", CollectionActivity.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.briviza.services.portfolio.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.briviza.services.portfolio.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.briviza.services.portfolio.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.briviza.services.portfolio.analytics.AnalyticsTracker", CollectionActivity.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.briviza.services.portfolio.utils.NetworkUtils", CollectionActivity.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>) linker.requestBinding("com.briviza.services.portfolio.push.PushService", CollectionActivity.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.SearchEvents", CollectionActivity.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.briviza.services.portfolio.analytics.CollectionEvents", CollectionActivity.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.briviza.services.portfolio.chrome.ChromeCustomization", CollectionActivity.class, getClass().getClassLoader());
    // The supertype is requested under its "members/" key, so the returned binding fills
    // DpsActivity's fields rather than constructing a DpsActivity. The two extra boolean arguments
    // are flags of the linker's request.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.briviza.services.portfolio.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * The linker uses these sets to walk the dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding, the supertype's included, goes into injectMembersBindings and none into
    // getBindings. The activity receives its dependencies only through field assignment, never as
    // constructor arguments.
    injectMembersBindings.add(_socialShareService);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  /**
   * Provider entry point for the binding.
   */
  @Override
  public CollectionActivity get() {
    // Built with the public no-argument constructor and then filled by injectMembers before it is
    // returned.
    CollectionActivity result = new CollectionActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Sets the subclass fields first, one get() per binding. Whether each call returns a shared or a
   * new instance depends on how that dependency is bound elsewhere in the graph.
   */
  @Override
  public void injectMembers(CollectionActivity object) {
    object._socialShareService = _socialShareService.get();
    object._controllerFactory = _controllerFactory.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._executor = _executor.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    object._viewFactory = _viewFactory.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._referralMetrics = _referralMetrics.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
    object._preflightModel = _preflightModel.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._networkUtils = _networkUtils.get();
    object._pushService = _pushService.get();
    object._searchEvents = _searchEvents.get();
    object._collectionEvents = _collectionEvents.get();
    object._chromeCustomization = _chromeCustomization.get();
    // Runs last so DpsActivity's own injected fields are filled after this class's. If attach()
    // has not run, supertype is null and this line throws NullPointerException.
    supertype.injectMembers(object);
  }
}
