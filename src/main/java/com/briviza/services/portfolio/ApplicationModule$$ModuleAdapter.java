/*
 * Registers ApplicationModule's fourteen provider methods with a Dagger 1 object graph, and tells
 * the graph which classes it may inject. The constructor hands ModuleAdapter the module class, the
 * members-injection keys, the static-injection classes and the module flags. getBindings then adds
 * one ProvidesBinding per provided type, keyed by the type's fully qualified name. Each nested
 * adapter holds the shared module instance, resolves any dependency in attach, and reports it from
 * getDependencies so the graph can validate links; get then calls the matching ApplicationModule
 * method with the resolved values. Bindings built with a true singleton flag are created once per
 * graph, the rest on every request.
 */
package com.briviza.services.portfolio;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.auth.AuthenticationProvider;
import com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils;
import com.briviza.services.portfolio.collectionview.pinning.PinNotificationService;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.content.overlays.AnimatorSetFactory;
import com.briviza.services.portfolio.entitlement.Entitlement;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.CardMatrix;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionChunks;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DistilledCardTemplate;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.FilteredCollectionData;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.model.PagedChunk;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.joins.ArticleSharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicBannerSharedResource;
import com.briviza.services.portfolio.model.joins.LayoutCardTemplate;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.preflight.MasterAccount;
import com.briviza.services.portfolio.model.preflight.PreflightPublication;
import com.briviza.services.portfolio.pdf.MuPdfLibrary;
import com.briviza.services.portfolio.persistence.ApplicationOpenHelper;
import com.briviza.services.portfolio.preflightview.PreflightModel;
import com.briviza.services.portfolio.proofing.ProofingService;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.signal.collection.SignalingArrayList;
import com.briviza.services.portfolio.signal.collection.SignalingHashMap;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.PdfUtils;
import com.briviza.services.portfolio.utils.UriUtils;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * A manifest of {@code @Provides} methods for ApplicationModule.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  private static final String[] INJECTS = {
      "members/com.briviza.services.portfolio.library.settings.AcknowledgementActivity",
      "members/com.briviza.services.portfolio.utils.ActivityLifecycleService",
      "members/com.briviza.services.portfolio.utils.AlertUtils",
      "members/com.briviza.services.portfolio.utils.AmasParser",
      "members/com.briviza.services.portfolio.analytics.AnalyticsAppEvents",
      "members/com.briviza.services.portfolio.analytics.AnalyticsTracker",
      "members/com.briviza.services.portfolio.operation.download.ApplicationDownloadManager",
      "members/com.briviza.services.portfolio.persistence.ApplicationOpenHelper",
      "members/com.briviza.services.portfolio.model.Article",
      "members/com.briviza.services.portfolio.model.joins.ArticleSharedResource",
      "members/com.briviza.services.portfolio.analytics.ArticleEvents",
      "members/com.briviza.services.portfolio.utils.ArticlesJsonParser",
      "members/com.briviza.services.portfolio.collectionview.controller.ArticleViewController",
      "members/com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils",
      "members/com.briviza.services.portfolio.articlemodel.parser.ArticleXmlReader",
      "members/com.briviza.services.portfolio.content.AssetView",
      "members/com.briviza.services.portfolio.auth.AuthenticationHandler",
      "members/com.briviza.services.portfolio.auth.AuthenticationHandlerFactory",
      "members/com.briviza.services.portfolio.auth.AuthProgressDialogFactory",
      "members/com.briviza.services.portfolio.utils.BackdoorUtils",
      "members/com.briviza.services.portfolio.content.overlays.BackgroundAudioService",
      "members/com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor",
      "members/com.briviza.services.portfolio.model.Banner",
      "members/com.briviza.services.portfolio.analytics.BannerEvents",
      "members/com.briviza.services.portfolio.content.overlays.binding.BindingsFactory",
      "members/com.briviza.services.portfolio.image.BitmapFactory",
      "members/com.briviza.services.portfolio.image.BitmapPool",
      "members/com.briviza.services.portfolio.utils.BitmapUtils",
      "members/com.briviza.services.portfolio.browseview.view.BrowseView",
      "members/com.briviza.services.portfolio.collectionview.controller.BrowseViewController",
      "members/com.briviza.services.portfolio.content.overlays.ButtonOverlayView",
      "members/com.briviza.services.portfolio.model.CardTemplate",
      "members/com.briviza.services.portfolio.chrome.ChromeCustomization",
      "members/com.briviza.services.portfolio.operation.pinning.ClearPinFlagsOperation",
      "members/com.briviza.services.portfolio.model.Collection",
      "members/com.briviza.services.portfolio.collectionview.CollectionActivity",
      "members/com.briviza.services.portfolio.model.CollectionChunks",
      "members/com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper",
      "members/com.briviza.services.portfolio.operation.download.CollectionDownloadManager",
      "members/com.briviza.services.portfolio.collectionview.view.CollectionDrawerLayout",
      "members/com.briviza.services.portfolio.model.joins.CollectionElement",
      "members/com.briviza.services.portfolio.operation.collection.CollectionElementsDownloadOperationBucket",
      "members/com.briviza.services.portfolio.analytics.CollectionEvents",
      "members/com.briviza.services.portfolio.collectionview.CollectionFragment",
      "members/com.briviza.services.portfolio.operation.collection.CollectionLoadElementsOperation",
      "members/com.briviza.services.portfolio.operation.collection.CollectionLoadMoreElementsOperation",
      "members/com.briviza.services.portfolio.operation.update.CollectionUpdateCheckOperation",
      "members/com.briviza.services.portfolio.operation.update.CollectionVisibilityCheckOperation",
      "members/com.briviza.services.portfolio.operation.purge.CollectionPurgeOperation",
      "members/com.briviza.services.portfolio.operation.refresh.CollectionRefreshOperation",
      "members/com.briviza.services.portfolio.operation.update.CollectionSharedResourceUpdateCheckOperation",
      "members/com.briviza.services.portfolio.operation.update.CollectionSharedResourceUpdateCheckOperationBucket",
      "members/com.briviza.services.portfolio.operation.collection.CollectionShellInPlaceUpdateOperation",
      "members/com.briviza.services.portfolio.collectionview.controller.CollectionViewController",
      "members/com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils",
      "members/com.briviza.services.portfolio.model.ContentElement",
      "members/com.briviza.services.portfolio.content.ContentFactory",
      "members/com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory",
      "members/com.briviza.services.portfolio.extensibility.application.CQMApplication",
      "members/com.briviza.services.portfolio.extensibility.context.CQMContext",
      "members/com.briviza.services.portfolio.extensibility.entitlement.CQMEntitlement",
      "members/com.briviza.services.portfolio.extensibility.user.CQMUser",
      "members/com.briviza.services.portfolio.content.overlays.CrossfadeOverlayView",
      "members/com.briviza.services.portfolio.content.CrossfadeView",
      "members/com.briviza.services.portfolio.content.overlays.CustomVideoControls",
      "members/com.briviza.services.portfolio.content.overlays.CustomVideoView",
      "members/com.briviza.services.portfolio.utils.DatabaseUtils",
      "members/com.briviza.services.portfolio.utils.DeviceUtils",
      "members/com.briviza.services.portfolio.utils.DownloadAndParseArticlesJsonOperation",
      "members/com.briviza.services.portfolio.glide.DpsContentElementFetcher",
      "members/com.briviza.services.portfolio.webview.DpsCordovaWebViewFactory",
      "members/com.briviza.services.portfolio.downloadmanager.DpsDownloadManager",
      "members/com.briviza.services.portfolio.downloadmanager.DpsDownloadRunnable",
      "members/com.briviza.services.portfolio.downloadmanager.DpsDownloadRunnableFactory",
      "members/com.briviza.services.portfolio.push.DpsGcmListenerService",
      "members/com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector",
      "members/com.briviza.services.portfolio.collectionview.gesture.DpsGestureListener",
      "members/com.briviza.services.portfolio.glide.DpsOkHttpFetcher",
      "members/com.briviza.services.portfolio.webview.DpsPluginJSInterceptor",
      "members/com.briviza.services.portfolio.glide.DpsSafeKeyGenerator",
      "members/com.briviza.services.portfolio.webview.DpsSystemWebView",
      "members/com.briviza.services.portfolio.webview.DpsSystemWebViewClient",
      "members/com.briviza.services.portfolio.webview.DpsWebViewGestureListener",
      "members/com.briviza.services.portfolio.webview.DpsWebViewJavascriptInterface",
      "members/com.briviza.services.portfolio.collectionview.drawer.DrawerItemHolder",
      "members/com.briviza.services.portfolio.collectionview.drawer.DrawerView",
      "members/com.briviza.services.portfolio.model.DynamicBanner",
      "members/com.briviza.services.portfolio.model.joins.DynamicBannerSharedResource",
      "members/com.briviza.services.portfolio.model.DynamicContent",
      "members/com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperation",
      "members/com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperationBucket",
      "members/com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperationList",
      "members/com.briviza.services.portfolio.articlemodel.parser.DynamicContentManifestXmlReader",
      "members/com.briviza.services.portfolio.operation.purge.DynamicContentPurgeOperation",
      "members/com.briviza.services.portfolio.model.joins.DynamicContentSharedResource",
      "members/com.briviza.services.portfolio.operation.download.DynamicContentUpdateAndDownloadOperationList",
      "members/com.briviza.services.portfolio.operation.download.DynamicContentUpdateOperationList",
      "members/com.briviza.services.portfolio.entitlement.Entitlement",
      "members/com.briviza.services.portfolio.entitlement.EntitlementHelper",
      "members/com.briviza.services.portfolio.entitlement.EntitlementParser",
      "members/com.briviza.services.portfolio.entitlement.EntitlementService",
      "members/com.briviza.services.portfolio.model.Entity",
      "members/com.briviza.services.portfolio.utils.EntityDeliveryServiceParser",
      "members/com.briviza.services.portfolio.model.factory.EntityFactory",
      "members/com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation",
      "members/com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation",
      "members/com.briviza.services.portfolio.utils.ExtensibilityUtils",
      "members/com.briviza.services.portfolio.utils.ExternalIntentHandler",
      "members/com.briviza.services.portfolio.utils.FileUtils",
      "members/com.briviza.services.portfolio.model.FilteredCollection",
      "members/com.briviza.services.portfolio.collectionview.controller.FixedLayoutArticleContentViewController",
      "members/com.briviza.services.portfolio.utils.ExceptionUtils",
      "members/com.briviza.services.portfolio.model.FilteredCollectionData",
      "members/com.briviza.services.portfolio.articlemodel.parser.FolioXmlReader",
      "members/com.briviza.services.portfolio.utils.FontUtils",
      "members/com.briviza.services.portfolio.content.overlays.FullscreenCustomVideoControls",
      "members/com.briviza.services.portfolio.content.overlays.FullscreenVideoActivity",
      "members/com.briviza.services.portfolio.purchasing.GooglePurchasingService",
      "members/com.briviza.services.portfolio.collectionview.controller.HtmlArticleContentViewController",
      "members/com.briviza.services.portfolio.content.HtmlAssetView",
      "members/com.briviza.services.portfolio.browseview.view.HtmlCardView",
      "members/com.briviza.services.portfolio.browseview.view.HtmlCardWebView",
      "members/com.briviza.services.portfolio.utils.HttpUtils",
      "members/com.briviza.services.portfolio.browseview.view.ImageCardView",
      "members/com.briviza.services.portfolio.content.overlays.ImageOverlayView",
      "members/com.briviza.services.portfolio.content.overlays.ImagePanOverlayView",
      "members/com.briviza.services.portfolio.content.overlays.ImageSequenceOverlayView",
      "members/com.briviza.services.portfolio.InAppBrowserActivity",
      "members/com.briviza.services.portfolio.webview.InAppBrowserClient",
      "members/com.briviza.services.portfolio.webview.InAppBrowserFragment",
      "members/com.briviza.services.portfolio.collectionview.view.InvalidateLifecycleButton",
      "members/com.briviza.services.portfolio.webview.JavascriptEventToViewerGesture",
      "members/com.briviza.services.portfolio.webview.JupiterHtmlContract",
      "members/com.briviza.services.portfolio.model.Layout",
      "members/com.briviza.services.portfolio.model.joins.LayoutCardTemplate",
      "members/com.briviza.services.portfolio.operation.refresh.LayoutRefreshOperation",
      "members/com.briviza.services.portfolio.logging.LoggingService",
      "members/com.briviza.services.portfolio.operation.download.ManifestJsonDownloadOperation",
      "members/com.briviza.services.portfolio.articlemodel.parser.ManifestJsonReader",
      "members/com.briviza.services.portfolio.articlemodel.parser.ManifestJsonParser",
      "members/com.briviza.services.portfolio.operation.download.ManifestJsonParseOperation",
      "members/com.briviza.services.portfolio.operation.download.ManifestXmlDownloadOperation",
      "members/com.briviza.services.portfolio.operation.download.ManifestXmlParseOperation",
      "members/com.briviza.services.portfolio.model.preflight.MasterAccount",
      "members/com.briviza.services.portfolio.content.MediaPlaybackManager",
      "members/com.briviza.services.portfolio.utils.MediaUtils",
      "members/com.briviza.services.portfolio.content.MemoryManager",
      "members/com.briviza.services.portfolio.collectionview.paywall.MeteringDwellManager",
      "members/com.briviza.services.portfolio.persistence.ModelObjectCache",
      "members/com.briviza.services.portfolio.content.overlays.MultiStateOverlayView",
      "members/com.briviza.services.portfolio.auth.NativeAuthenticationFragment",
      "members/com.briviza.services.portfolio.collectionview.controller.NavigationController",
      "members/com.briviza.services.portfolio.utils.concurrent.NetworkExecutor",
      "members/com.briviza.services.portfolio.utils.NetworkUtils",
      "members/com.briviza.services.portfolio.utils.NotificationHelper",
      "members/com.briviza.services.portfolio.operation.OperationFactory",
      "members/com.briviza.services.portfolio.operation.OperationManager",
      "members/com.briviza.services.portfolio.collectionview.view.OperationProgressBar",
      "members/com.briviza.services.portfolio.collectionview.view.OperationProgressWheel",
      "members/com.briviza.services.portfolio.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
      "members/com.briviza.services.portfolio.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
      "members/com.briviza.services.portfolio.content.overlays.binding.OverlayBindingActionService",
      "members/com.briviza.services.portfolio.analytics.OverlayTracker",
      "members/com.briviza.services.portfolio.model.PagedChunk",
      "members/com.briviza.services.portfolio.collectionview.paywall.PaywallDialogFragment",
      "members/com.briviza.services.portfolio.content.PdfAssetView",
      "members/com.briviza.services.portfolio.collectionview.controller.PdfFitWidthArticleContentViewController",
      "members/com.briviza.services.portfolio.pdf.PdfManager",
      "members/com.briviza.services.portfolio.placeholder.peekaboo.PeekabooManager",
      "members/com.briviza.services.portfolio.persistence.PersistenceManager",
      "members/com.briviza.services.portfolio.operation.PersistenceUtils",
      "members/com.briviza.services.portfolio.operation.pinning.PinCollectionArticlesOperation",
      "members/com.briviza.services.portfolio.operation.pinning.PinCollectionBrowsePageOperation",
      "members/com.briviza.services.portfolio.operation.pinning.PinCollectionPagedChunksOperation",
      "members/com.briviza.services.portfolio.collectionview.pinning.PinCollectionDialogFragment",
      "members/com.briviza.services.portfolio.operation.pinning.PinCollectionDynamicBannersOperationList",
      "members/com.briviza.services.portfolio.operation.pinning.PinCollectionOperationList",
      "members/com.briviza.services.portfolio.collectionview.pinning.PinManager",
      "members/com.briviza.services.portfolio.collectionview.pinning.PinNotificationService",
      "members/com.briviza.services.portfolio.collectionview.pinning.PinUtils",
      "members/com.briviza.services.portfolio.utils.PreferencesService",
      "members/com.briviza.services.portfolio.operation.prefetch.PrefetchCardOperationList",
      "members/com.briviza.services.portfolio.preflightview.PreflightLoginActivity",
      "members/com.briviza.services.portfolio.preflightview.PreflightDrawerActivity",
      "members/com.briviza.services.portfolio.preflightview.PreflightModel",
      "members/com.briviza.services.portfolio.preflightview.PreflightProfileActivity",
      "members/com.briviza.services.portfolio.preflightview.PreflightProjectsAdapter",
      "members/com.briviza.services.portfolio.preflightview.PreflightProjectsFragment",
      "members/com.briviza.services.portfolio.model.preflight.PreflightPublication",
      "members/com.briviza.services.portfolio.proofing.ProofingService",
      "members/com.briviza.services.portfolio.proofing.ProofingUtils",
      "members/com.briviza.services.portfolio.model.Publication",
      "members/com.briviza.services.portfolio.operation.update.PublicationUpdateCheckOperation",
      "members/com.briviza.services.portfolio.operation.PurchaseOperation",
      "members/com.briviza.services.portfolio.purchasing.PurchasingService",
      "members/com.briviza.services.portfolio.operation.purge.PurgeManager",
      "members/com.briviza.services.portfolio.push.PushService",
      "members/com.briviza.services.portfolio.operation.RefreshEntitlementsOperation",
      "members/com.briviza.services.portfolio.operation.RefreshOffersOperation",
      "members/com.briviza.services.portfolio.operation.download.RefreshProductIdsOperation",
      "members/com.briviza.services.portfolio.push.RegistrationIntentService",
      "members/com.briviza.services.portfolio.content.RendererFactory",
      "members/com.briviza.services.portfolio.content.overlays.ScrollableFrameOverlayView",
      "members/com.briviza.services.portfolio.utils.factories.ScrollerFactory",
      "members/com.briviza.services.portfolio.content.ScrollView2D",
      "members/com.briviza.services.portfolio.placeholder.SdcardBrowserFragment",
      "members/com.briviza.services.portfolio.analytics.SearchEvents",
      "members/com.briviza.services.portfolio.operation.refresh.SearchRefreshOperation",
      "members/com.briviza.services.portfolio.operation.pinning.SetPinInProgressOperation",
      "members/com.briviza.services.portfolio.operation.pinning.SetPinnedOperation",
      "members/com.briviza.services.portfolio.operation.pinning.SetPinnedWithErrorOperation",
      "members/com.briviza.services.portfolio.operation.download.SetSharedResourcesOperation",
      "members/com.briviza.services.portfolio.library.settings.SettingsActivity",
      "members/com.briviza.services.portfolio.library.settings.SettingsFragment",
      "members/com.briviza.services.portfolio.configuration.SettingsService",
      "members/com.briviza.services.portfolio.utils.SharedPreferencesFactory",
      "members/com.briviza.services.portfolio.model.SharedResource",
      "members/com.briviza.services.portfolio.operation.download.SharedResourceJsonDownloadOperation",
      "members/com.briviza.services.portfolio.operation.download.SharedResourceJsonParseOperation",
      "members/com.briviza.services.portfolio.operation.download.SharedResourceDownloadOperation",
      "members/com.briviza.services.portfolio.operation.download.SharedResourceDownloadOperationList",
      "members/com.briviza.services.portfolio.operation.download.SharedResourcesDownloadOperationBucket",
      "members/com.briviza.services.portfolio.operation.download.SharedResourcesDownloadOperationList",
      "members/com.briviza.services.portfolio.operation.purge.SharedResourcePurgeOperation",
      "members/com.briviza.services.portfolio.operation.update.SharedResourceUpdateCheckOperation",
      "members/com.briviza.services.portfolio.utils.SharedResourceUtils",
      "members/com.briviza.services.portfolio.signal.SignalFactory",
      "members/com.briviza.services.portfolio.operation.SignInOperation",
      "members/com.briviza.services.portfolio.operation.SignOutOperation",
      "members/com.briviza.services.portfolio.socialshare.SocialShareService",
      "members/com.briviza.services.portfolio.collectionview.view.SplashScreenView",
      "members/com.briviza.services.portfolio.utils.StorageLocation",
      "members/com.briviza.services.portfolio.utils.StorageLocationFactory",
      "members/com.briviza.services.portfolio.library.settings.StorageSelectorFragment",
      "members/com.briviza.services.portfolio.utils.StorageUtils",
      "members/com.briviza.services.portfolio.content.overlays.SlideshowAnimator",
      "members/com.briviza.services.portfolio.utils.factories.StreamFactory",
      "members/com.briviza.services.portfolio.placeholder.TestDpsDownloadTaskFragment",
      "members/com.briviza.services.portfolio.placeholder.TestService",
      "members/com.briviza.services.portfolio.placeholder.TestSettingsFragment",
      "members/com.briviza.services.portfolio.utils.concurrent.ThreadUtils",
      "members/com.briviza.services.portfolio.utils.TimeUtils",
      "members/com.briviza.services.portfolio.operation.pinning.UnpinCollectionOperation",
      "members/com.briviza.services.portfolio.operation.pinning.UnpinCollectionOperationList",
      "members/com.briviza.services.portfolio.model.joins.UnversionedReference",
      "members/com.briviza.services.portfolio.operation.purge.UpdateAccessedTimeOperation",
      "members/com.briviza.services.portfolio.browseview.view.UpdatePill",
      "members/com.briviza.services.portfolio.persistence.UpgradeHelper",
      "members/com.briviza.services.portfolio.operation.VersionedEntityMimeTypes",
      "members/com.briviza.services.portfolio.analytics.VideoOverlayTracker",
      "members/com.briviza.services.portfolio.content.overlays.VideoOverlayView",
      "members/com.briviza.services.portfolio.collectionview.model.VideoOverlayViewModel",
      "members/com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory",
      "members/com.briviza.services.portfolio.utils.factories.ViewFactory",
      "members/com.briviza.services.portfolio.utils.ViewUtils",
      "members/com.briviza.services.portfolio.auth.WebViewAuthenticationFragment",
      "members/com.briviza.services.portfolio.content.overlays.web.WebOverlayView",
      "members/com.briviza.services.portfolio.web.WebViewUtils",
  };

  private static final Class<?>[] STATIC_INJECTIONS = {
      SignalingHashMap.class,
      SignalingArrayList.class,
      ARApp.class,
      Article.class,
      ArticleSharedResource.class,
      Banner.class,
      CardMatrix.class,
      CardTemplate.class,
      Collection.class,
      CollectionChunks.class,
      CollectionElement.class,
      CollectionViewUtils.class,
      ContentElement.class,
      DistilledCardTemplate.class,
      DpsActivity.class,
      DynamicBanner.class,
      DynamicBannerSharedResource.class,
      Entitlement.class,
      EntitlementService.class,
      FilteredCollectionData.class,
      Layout.class,
      LayoutCardTemplate.class,
      MasterAccount.class,
      MuPdfLibrary.class,
      PagedChunk.class,
      PdfUtils.class,
      PinNotificationService.class,
      PreflightPublication.class,
      PreflightModel.class,
      ProofingService.class,
      Publication.class,
      SharedResource.class,
      UnversionedReference.class,
      UriUtils.class,
  };

  /**
   * No included modules, so every binding this adapter contributes comes from ApplicationModule's
   * own methods. Dependencies that those methods take but no method here provides, SettingsService
   * and EntitlementService, have to be resolved by the graph from another source.
   */
  private static final Class<?>[] INCLUDES = { };

  /**
   * Takes no arguments because everything it passes to the superclass is static data describing
   * ApplicationModule.
   */
  public ApplicationModule$$ModuleAdapter() {
    // The three flags, in order, are overrides=false, complete=true and library=true. With
    // overrides=false these bindings may not replace bindings of the same key from other modules.
    // complete=true marks the module as expected to have its dependencies satisfiable in the
    // graph. library=true stops bindings that no listed class consumes from being reported. These
    // match @Module(library = true) together with the annotation's default overrides and complete
    // values.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Used when the graph has to instantiate this module by class rather than being handed an
   * instance.
   */
  @Override
  public ApplicationModule newModule() {
    // Uses the no-argument constructor, so a module built here has no application stored. The
    // Application, MainApplication and Context providers then return null, and the graph,
    // resources and database-helper providers call methods on that null field.
    return new ApplicationModule();
  }

  /**
   * The key strings passed here are the same strings that requestBinding uses in each adapter's
   * attach. For example, the Context key registered below is the one the ApplicationOpenHelper
   * adapter asks for. Every adapter receives the same module instance, so all fourteen read the
   * same application field. A key that another non-overriding module also contributes would clash
   * with the one registered here.
   */
  @Override
  public void getBindings(BindingsGroup bindings, ApplicationModule module) {
    // Application, MainApplication and Context are three separate keys, but all three module
    // methods return the same stored application object, so a class asking for any of them gets
    // that one instance.
    bindings.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    // Bound under its concrete class name. Code that needs MainApplication-specific methods can
    // ask for this key instead of casting the Application or Context binding.
    bindings.contributeProvidesBinding("com.briviza.services.portfolio.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    // This Context binding is also a dependency inside this module: the ApplicationOpenHelper
    // binding below resolves it in attach and passes it to providesApplicationOpenHelper.
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Makes the application's graph itself injectable, so an injected class can perform further
    // injection. The value is read from the application on every request.
    bindings.contributeProvidesBinding("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    // Registered without the singleton flag, so each request goes back to the application for its
    // Resources.
    bindings.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // Of the dependencies these bindings declare, Context is the only one another contribution in
    // this method supplies. PurchasingService and AuthenticationProvider depend on keys registered
    // elsewhere.
    bindings.contributeProvidesBinding("com.briviza.services.portfolio.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    // Contributed with the singleton flag, so every overlay that asks for an AnimatorSetFactory
    // shares one instance per graph.
    bindings.contributeProvidesBinding("com.briviza.services.portfolio.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    // ConnectivityManager is a singleton here. Its module method reads the static app context, not
    // the module's stored application.
    bindings.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    // Registered as a singleton, so whatever ReferralMetrics records is held in one object per
    // graph.
    bindings.contributeProvidesBinding("com.briviza.services.portfolio.analytics.metrics.ReferralMetrics", new ProvideReferralMetricsProvidesAdapter(module));
    // One shared scheduled thread pool per graph, because this binding is a singleton. Without the
    // flag, each injection would create a fresh pool.
    bindings.contributeProvidesBinding("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
    // One OkHttpClient per graph. Every class that injects it shares the same connection pool and
    // the same timeout and interceptor configuration.
    bindings.contributeProvidesBinding("okhttp3.OkHttpClient", new ProvideHttpClientProvidesAdapter(module));
    // AuthenticationProvider depends on the EntitlementService key, which none of these fourteen
    // contributions provide, so the graph must find that binding elsewhere.
    bindings.contributeProvidesBinding("com.briviza.services.portfolio.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    // Jackson's JsonFactory is bound as a singleton, so parsers throughout the app are created
    // from one factory.
    bindings.contributeProvidesBinding("com.fasterxml.jackson.core.JsonFactory", new ProvideJsonFactoryProvidesAdapter(module));
    // Bound even though the module method can return null for marketplaces other than GOOGLE.
    // Injected classes receive whatever the first call produced.
    bindings.contributeProvidesBinding("com.briviza.services.portfolio.purchasing.PurchasingService", new ProvidePurchasingServiceProvidesAdapter(module));
  }

  /**
   * A {@code Binding<PurchasingService>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#providePurchasingService}.
   */
  public static final class ProvidePurchasingServiceProvidesAdapter extends ProvidesBinding<PurchasingService> implements Provider<PurchasingService> {
    /**
     * The module instance shared with the other adapters; get calls providePurchasingService on
     * it.
     */
    private final ApplicationModule module;
    /**
     * Filled in attach. It stays null until the linker attaches this binding, so get depends on
     * linking having happened first.
     */
    private Binding<SettingsService> settingsService;

    /**
     * Receives only the module. The SettingsService dependency is resolved later in attach, not
     * here.
     */
    public ProvidePurchasingServiceProvidesAdapter(ApplicationModule module) {
      // Arguments: the key, then true for singleton so the linker keeps the first instance, then
      // the module class name and method name. The last two identify the binding's origin in
      // Dagger's error messages.
      super("com.briviza.services.portfolio.purchasing.PurchasingService", true, "com.briviza.services.portfolio.ApplicationModule", "providePurchasingService");
      this.module = module;
      // Library bindings are exempt from unused-binding reports during graph validation, which
      // matches the module's library = true.
      setLibrary(true);
    }

    /**
     * The Linker calls this before any get. It looks up the SettingsService binding and keeps it
     * for later calls.
     */
    @Override
    public void attach(Linker linker) {
      // ApplicationModule is named as the requester, so an unresolved key is reported against this
      // module. This adapter's class loader is passed so the key's class can be loaded. The cast
      // is unchecked: requestBinding returns a Binding<?>, and only the key string ties it to
      // SettingsService.
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.briviza.services.portfolio.configuration.SettingsService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Adds SettingsService to the set of bindings fetched with get, so validation follows it and
     * can report a missing or circular binding. Nothing is members-injected, so the second set is
     * left untouched.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(settingsService);
    }

    /**
     * Resolves SettingsService and passes it to the module. As a singleton, this runs once per
     * graph and later requests reuse the result.
     */
    @Override
    public PurchasingService get() {
      // settingsService.get() may itself construct SettingsService on first use, so that
      // construction happens inside this call, before the marketplace is read.
      return module.providePurchasingService(settingsService.get());
    }
  }

  /**
   * A {@code Binding<JsonFactory>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideJsonFactory}.
   */
  public static final class ProvideJsonFactoryProvidesAdapter extends ProvidesBinding<JsonFactory> implements Provider<JsonFactory> {
    /**
     * The module is the only state needed. provideJsonFactory takes no arguments, so this adapter
     * overrides neither attach nor getDependencies.
     */
    private final ApplicationModule module;

    public ProvideJsonFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton flag true: one JsonFactory is shared by every class that injects it.
      super("com.fasterxml.jackson.core.JsonFactory", true, "com.briviza.services.portfolio.ApplicationModule", "provideJsonFactory");
      this.module = module;
      // Exempted from unused-binding reports like the rest of the module's bindings.
      setLibrary(true);
    }

    /**
     * Runs the module method directly, with no dependencies to resolve first.
     */
    @Override
    public JsonFactory get() {
      // The module builds a new factory on every call, so reuse comes only from the singleton flag
      // set in the constructor.
      return module.provideJsonFactory();
    }
  }

  /**
   * A {@code Binding<AuthenticationProvider>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideAuthenticationProvider}.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    /**
     * Module whose provideAuthenticationProvider turns the entitlement service into the provider.
     */
    private final ApplicationModule module;
    /**
     * Binding for the EntitlementService that becomes the returned provider. It is set in attach.
     */
    private Binding<EntitlementService> entitlementService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      // Singleton, so the EntitlementService obtained on the first request remains the
      // AuthenticationProvider for the graph's lifetime, even if the EntitlementService binding
      // itself is not a singleton.
      super("com.briviza.services.portfolio.auth.AuthenticationProvider", true, "com.briviza.services.portfolio.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      // Marked as a library binding so graph validation does not require a consumer for
      // AuthenticationProvider.
      setLibrary(true);
    }

    /**
     * Resolves the dependency before the first get, when the linker processes this binding.
     */
    @Override
    public void attach(Linker linker) {
      // Requests the EntitlementService key, not AuthenticationProvider. Asking for its own key
      // would make this binding depend on itself.
      entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.briviza.services.portfolio.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Declares the dependency so validation can report a missing EntitlementService before anyone
     * calls get.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Only get-style dependencies exist here, so injectMembersBindings stays empty.
      getBindings.add(entitlementService);
    }

    /**
     * Obtains EntitlementService first, then hands it to the module, which returns it unchanged.
     */
    @Override
    public AuthenticationProvider get() {
      // The object returned here and the EntitlementService passed in are the same reference.
      return module.provideAuthenticationProvider(entitlementService.get());
    }
  }

  /**
   * A {@code Binding<OkHttpClient>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideHttpClient}.
   */
  public static final class ProvideHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> implements Provider<OkHttpClient> {
    /**
     * The only field. The HTTP client needs no injected dependencies.
     */
    private final ApplicationModule module;

    public ProvideHttpClientProvidesAdapter(ApplicationModule module) {
      // Singleton key for OkHttpClient, so one client, and with it one connection pool and
      // dispatcher, serves all callers.
      super("okhttp3.OkHttpClient", true, "com.briviza.services.portfolio.ApplicationModule", "provideHttpClient");
      this.module = module;
      // Library flag, consistent with every other binding contributed by this module.
      setLibrary(true);
    }

    /**
     * Has no attach override because provideHttpClient takes no parameters.
     */
    @Override
    public OkHttpClient get() {
      // The performance-build interceptor check inside the module runs at this moment, and because
      // of the singleton flag only once per graph.
      return module.provideHttpClient();
    }
  }

  /**
   * A {@code Binding<ScheduledExecutorService>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideScheduledExecutor}.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends ProvidesBinding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    /**
     * Module that creates the shared scheduled thread pool.
     */
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // Singleton flag true. Without it, each request would start another six-thread pool.
      super("java.util.concurrent.ScheduledExecutorService", true, "com.briviza.services.portfolio.ApplicationModule", "provideScheduledExecutor");
      this.module = module;
      // Library binding, so no consumer is required for validation.
      setLibrary(true);
    }

    /**
     * No dependencies: the module builds the executor from constants.
     */
    @Override
    public ScheduledExecutorService get() {
      // Returns the pool the module creates; the linker keeps it for the graph.
      return module.provideScheduledExecutor();
    }
  }

  /**
   * A {@code Binding<ReferralMetrics>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideReferralMetrics}.
   */
  public static final class ProvideReferralMetricsProvidesAdapter extends ProvidesBinding<ReferralMetrics> implements Provider<ReferralMetrics> {
    /**
     * Holds the module that constructs ReferralMetrics.
     */
    private final ApplicationModule module;

    public ProvideReferralMetricsProvidesAdapter(ApplicationModule module) {
      // Singleton, so metrics recorded through one injected reference are visible through every
      // other one.
      super("com.briviza.services.portfolio.analytics.metrics.ReferralMetrics", true, "com.briviza.services.portfolio.ApplicationModule", "provideReferralMetrics");
      this.module = module;
      // Library flag matching the module's library = true.
      setLibrary(true);
    }

    /**
     * No dependencies to resolve before construction.
     */
    @Override
    public ReferralMetrics get() {
      // The module constructs ReferralMetrics directly, with no arguments.
      return module.provideReferralMetrics();
    }
  }

  /**
   * A {@code Binding<ConnectivityManager>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideConnectivityManager}.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> implements Provider<ConnectivityManager> {
    /**
     * Module that obtains the system connectivity service.
     */
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Marked singleton, so the system service is fetched once per graph.
      super("android.net.ConnectivityManager", true, "com.briviza.services.portfolio.ApplicationModule", "provideConnectivityManager");
      this.module = module;
      // Exempt from unused-binding checks, like the others.
      setLibrary(true);
    }

    /**
     * No attach: the module method takes no parameters and reads a static context instead of an
     * injected one.
     */
    @Override
    public ConnectivityManager get() {
      // The module casts the result of getSystemService, so the returned value has the
      // ConnectivityManager type.
      return module.provideConnectivityManager();
    }
  }

  /**
   * A {@code Binding<AnimatorSetFactory>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideAnimatorSetFactory}.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends ProvidesBinding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    /**
     * Module that creates AnimatorSetFactory.
     */
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton key, so overlays share one AnimatorSetFactory per graph.
      super("com.briviza.services.portfolio.content.overlays.AnimatorSetFactory", true, "com.briviza.services.portfolio.ApplicationModule", "provideAnimatorSetFactory");
      this.module = module;
      // Library binding.
      setLibrary(true);
    }

    /**
     * No dependencies are needed to build the factory.
     */
    @Override
    public AnimatorSetFactory get() {
      // The module constructs a fresh factory; the linker caches it because of the singleton flag.
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * A {@code Binding<ApplicationOpenHelper>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#providesApplicationOpenHelper}.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends ProvidesBinding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    /**
     * Module whose providesApplicationOpenHelper creates and injects the database helper.
     */
    private final ApplicationModule module;
    /**
     * Context passed to the module when the helper is created. It resolves to the binding
     * registered under android.content.Context, which returns the stored application.
     */
    private Binding<Context> appContext;

    /**
     * The Context dependency is resolved in attach, not in the constructor.
     */
    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // Singleton: ORMLite's helper is fetched, and its use count raised, only on the first
      // request per graph.
      super("com.briviza.services.portfolio.persistence.ApplicationOpenHelper", true, "com.briviza.services.portfolio.ApplicationModule", "providesApplicationOpenHelper");
      this.module = module;
      // Library flag set like every other binding of this module.
      setLibrary(true);
    }

    /**
     * Looks up the Context binding before the helper is first requested.
     */
    @Override
    public void attach(Linker linker) {
      // This key has to equal the string passed to contributeProvidesBinding for Context in
      // getBindings. Any other spelling would make the linker look for a binding under a different
      // key.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Context is fetched with get, so it goes into the first set and the second stays empty.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting Context lets validation confirm that the database helper's only dependency is
      // bound.
      getBindings.add(appContext);
    }

    /**
     * The helper is built and then members-injected inside the module method.
     */
    @Override
    public ApplicationOpenHelper get() {
      // providesApplicationOpenHelper injects the helper through the application's graph, so this
      // call re-enters the graph while it is still resolving the helper binding.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * A {@code Binding<Resources>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideResources}.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> implements Provider<Resources> {
    /**
     * Module that reads Resources from the stored application.
     */
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // Singleton flag false, matching the module method's lack of @Singleton. Each injection
      // calls provideResources again and gets whatever the application returns at that moment.
      super("android.content.res.Resources", false, "com.briviza.services.portfolio.ApplicationModule", "provideResources");
      this.module = module;
      // Library binding, so classes need not consume Resources for validation to pass.
      setLibrary(true);
    }

    /**
     * No dependencies: the module reads the resources from its own application field.
     */
    @Override
    public Resources get() {
      // Each call reaches _app.getResources(), so a module without an application fails here.
      return module.provideResources();
    }
  }

  /**
   * A {@code Binding<ObjectGraph>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideGraph}.
   */
  public static final class ProvideGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    /**
     * Module that returns the application's graph.
     */
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Not a singleton. Every request reads the graph the application holds at that moment.
      super("dagger.ObjectGraph", false, "com.briviza.services.portfolio.ApplicationModule", "provideGraph");
      this.module = module;
      // Library flag, as for the other bindings.
      setLibrary(true);
    }

    /**
     * The graph is read from the application, not created here.
     */
    @Override
    public ObjectGraph get() {
      // Delegates to provideGraph, which asks the application for its graph on each call.
      return module.provideGraph();
    }
  }

  /**
   * A {@code Binding<Context>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideContext}.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    /**
     * Module whose stored application doubles as the Context.
     */
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Singleton flag false, but the module returns its stored application every time, so the
      // same object is injected everywhere.
      super("android.content.Context", false, "com.briviza.services.portfolio.ApplicationModule", "provideContext");
      this.module = module;
      // Library binding; the Context key is also consumed within this module by the
      // database-helper binding.
      setLibrary(true);
    }

    /**
     * No dependencies: the Context comes straight from the module's field.
     */
    @Override
    public Context get() {
      // Returns the stored application as a Context.
      return module.provideContext();
    }
  }

  /**
   * A {@code Binding<MainApplication>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideMainApplication}.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends ProvidesBinding<MainApplication> implements Provider<MainApplication> {
    /**
     * Module that returns its stored application under the concrete type.
     */
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // Not marked singleton. The module method returns its one stored application, so repeated
      // requests still yield the same object.
      super("com.briviza.services.portfolio.MainApplication", false, "com.briviza.services.portfolio.ApplicationModule", "provideMainApplication");
      this.module = module;
      // Library binding.
      setLibrary(true);
    }

    /**
     * No attach or getDependencies: the value comes from the module's field.
     */
    @Override
    public MainApplication get() {
      // Returns the field unchanged, so its result matches the Application and Context bindings.
      return module.provideMainApplication();
    }
  }

  /**
   * A {@code Binding<Application>} which implements
   * {@link javax.inject.Provider#get()} by invoking
   * {@link ApplicationModule#provideApplication}.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application> implements Provider<Application> {
    /**
     * Module whose stored application is returned typed as Application.
     */
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Singleton flag false, like the other bindings that read the application field.
      super("android.app.Application", false, "com.briviza.services.portfolio.ApplicationModule", "provideApplication");
      this.module = module;
      // Library binding, matching the module's library = true.
      setLibrary(true);
    }

    /**
     * Resolves nothing first: the application is already held by the module.
     */
    @Override
    public Application get() {
      // Same object as the MainApplication and Context bindings, under the android.app.Application
      // key.
      return module.provideApplication();
    }
  }
}
