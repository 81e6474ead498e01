/*
 * Supplies a Dagger 1 object graph with application-wide objects and lists which classes that
 * graph may inject, statically or through their members. The module keeps the MainApplication it
 * was built with and returns it for Application, MainApplication and Context, and reads the
 * application's graph and resources from it on each request. It builds singletons for the database
 * helper, animation factory, connectivity manager, referral metrics, scheduled executor, HTTP
 * client, JSON factory, authentication provider and purchasing service. The authentication
 * provider is the EntitlementService it receives, and the purchasing service depends on the
 * marketplace that SettingsService reports. The database helper is created by ORMLite and then
 * member-injected through the application's graph, so that graph has to exist before the helper is
 * first requested.
 */
package com.briviza.services.portfolio;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.briviza.services.portfolio.analytics.AnalyticsAppEvents;
import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.analytics.BannerEvents;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.analytics.OverlayTracker;
import com.briviza.services.portfolio.analytics.SearchEvents;
import com.briviza.services.portfolio.analytics.VideoOverlayTracker;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.articlemodel.parser.ArticleXmlReader;
import com.briviza.services.portfolio.articlemodel.parser.DynamicContentManifestXmlReader;
import com.briviza.services.portfolio.articlemodel.parser.FolioXmlReader;
import com.briviza.services.portfolio.articlemodel.parser.ManifestJsonParser;
import com.briviza.services.portfolio.articlemodel.parser.ManifestJsonReader;
import com.briviza.services.portfolio.auth.AuthProgressDialogFactory;
import com.briviza.services.portfolio.auth.AuthenticationHandler;
import com.briviza.services.portfolio.auth.AuthenticationHandlerFactory;
import com.briviza.services.portfolio.auth.AuthenticationProvider;
import com.briviza.services.portfolio.auth.NativeAuthenticationFragment;
import com.briviza.services.portfolio.auth.WebViewAuthenticationFragment;
import com.briviza.services.portfolio.browseview.view.BrowseView;
import com.briviza.services.portfolio.browseview.view.HtmlCardView;
import com.briviza.services.portfolio.browseview.view.HtmlCardWebView;
import com.briviza.services.portfolio.browseview.view.ImageCardView;
import com.briviza.services.portfolio.browseview.view.UpdatePill;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionFragment;
import com.briviza.services.portfolio.collectionview.controller.ArticleViewController;
import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.collectionview.controller.BrowseViewController;
import com.briviza.services.portfolio.collectionview.controller.CollectionViewController;
import com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils;
import com.briviza.services.portfolio.collectionview.controller.FixedLayoutArticleContentViewController;
import com.briviza.services.portfolio.collectionview.controller.HtmlArticleContentViewController;
import com.briviza.services.portfolio.collectionview.controller.NavigationController;
import com.briviza.services.portfolio.collectionview.controller.PdfFitWidthArticleContentViewController;
import com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory;
import com.briviza.services.portfolio.collectionview.drawer.DrawerItemHolder;
import com.briviza.services.portfolio.collectionview.drawer.DrawerView;
import com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector;
import com.briviza.services.portfolio.collectionview.gesture.DpsGestureListener;
import com.briviza.services.portfolio.collectionview.model.VideoOverlayViewModel;
import com.briviza.services.portfolio.collectionview.paywall.MeteringDwellManager;
import com.briviza.services.portfolio.collectionview.paywall.PaywallDialogFragment;
import com.briviza.services.portfolio.collectionview.pinning.PinCollectionDialogFragment;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.collectionview.pinning.PinNotificationService;
import com.briviza.services.portfolio.collectionview.pinning.PinUtils;
import com.briviza.services.portfolio.collectionview.view.CollectionDrawerLayout;
import com.briviza.services.portfolio.collectionview.view.InvalidateLifecycleButton;
import com.briviza.services.portfolio.collectionview.view.OperationProgressBar;
import com.briviza.services.portfolio.collectionview.view.OperationProgressWheel;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.content.AssetView;
import com.briviza.services.portfolio.content.ContentFactory;
import com.briviza.services.portfolio.content.CrossfadeView;
import com.briviza.services.portfolio.content.HtmlAssetView;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.content.PdfAssetView;
import com.briviza.services.portfolio.content.RendererFactory;
import com.briviza.services.portfolio.content.ScrollView2D;
import com.briviza.services.portfolio.content.delegates.ContentLifecycleDelegateFactory;
import com.briviza.services.portfolio.content.overlays.AnimatorSetFactory;
import com.briviza.services.portfolio.content.overlays.BackgroundAudioService;
import com.briviza.services.portfolio.content.overlays.ButtonOverlayView;
import com.briviza.services.portfolio.content.overlays.CrossfadeOverlayView;
import com.briviza.services.portfolio.content.overlays.CustomVideoControls;
import com.briviza.services.portfolio.content.overlays.CustomVideoView;
import com.briviza.services.portfolio.content.overlays.FullscreenCustomVideoControls;
import com.briviza.services.portfolio.content.overlays.FullscreenVideoActivity;
import com.briviza.services.portfolio.content.overlays.ImageOverlayView;
import com.briviza.services.portfolio.content.overlays.ImagePanOverlayView;
import com.briviza.services.portfolio.content.overlays.ImageSequenceOverlayView;
import com.briviza.services.portfolio.content.overlays.MultiStateOverlayView;
import com.briviza.services.portfolio.content.overlays.ScrollableFrameOverlayView;
import com.briviza.services.portfolio.content.overlays.SlideshowAnimator;
import com.briviza.services.portfolio.content.overlays.VideoOverlayView;
import com.briviza.services.portfolio.content.overlays.binding.BindingsFactory;
import com.briviza.services.portfolio.content.overlays.binding.OverlayActionTasks;
import com.briviza.services.portfolio.content.overlays.binding.OverlayBindingActionService;
import com.briviza.services.portfolio.content.overlays.web.WebOverlayView;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadRunnable;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadRunnableFactory;
import com.briviza.services.portfolio.entitlement.Entitlement;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.entitlement.EntitlementParser;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.extensibility.application.CQMApplication;
import com.briviza.services.portfolio.extensibility.context.CQMContext;
import com.briviza.services.portfolio.extensibility.entitlement.CQMEntitlement;
import com.briviza.services.portfolio.extensibility.user.CQMUser;
import com.briviza.services.portfolio.glide.DpsContentElementFetcher;
import com.briviza.services.portfolio.glide.DpsOkHttpFetcher;
import com.briviza.services.portfolio.glide.DpsSafeKeyGenerator;
import com.briviza.services.portfolio.image.BitmapFactory;
import com.briviza.services.portfolio.image.BitmapPool;
import com.briviza.services.portfolio.library.settings.AcknowledgementActivity;
import com.briviza.services.portfolio.library.settings.SettingsActivity;
import com.briviza.services.portfolio.library.settings.SettingsFragment;
import com.briviza.services.portfolio.library.settings.StorageSelectorFragment;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.CardMatrix;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionChunks;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DistilledCardTemplate;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.FilteredCollectionData;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.model.PagedChunk;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.enums.Marketplace;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.ArticleSharedResource;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.DynamicBannerSharedResource;
import com.briviza.services.portfolio.model.joins.DynamicContentSharedResource;
import com.briviza.services.portfolio.model.joins.LayoutCardTemplate;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.preflight.MasterAccount;
import com.briviza.services.portfolio.model.preflight.PreflightPublication;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationManager;
import com.briviza.services.portfolio.operation.PersistenceUtils;
import com.briviza.services.portfolio.operation.PurchaseOperation;
import com.briviza.services.portfolio.operation.RefreshEntitlementsOperation;
import com.briviza.services.portfolio.operation.RefreshOffersOperation;
import com.briviza.services.portfolio.operation.SignInOperation;
import com.briviza.services.portfolio.operation.SignOutOperation;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.operation.collection.CollectionElementsDownloadOperationBucket;
import com.briviza.services.portfolio.operation.collection.CollectionLoadElementsOperation;
import com.briviza.services.portfolio.operation.collection.CollectionLoadMoreElementsOperation;
import com.briviza.services.portfolio.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.briviza.services.portfolio.operation.download.ApplicationDownloadManager;
import com.briviza.services.portfolio.operation.download.CollectionDownloadManager;
import com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperation;
import com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.briviza.services.portfolio.operation.download.DynamicContentDownloadAndParseOperationList;
import com.briviza.services.portfolio.operation.download.DynamicContentUpdateAndDownloadOperationList;
import com.briviza.services.portfolio.operation.download.DynamicContentUpdateOperationList;
import com.briviza.services.portfolio.operation.download.ManifestJsonDownloadOperation;
import com.briviza.services.portfolio.operation.download.ManifestJsonParseOperation;
import com.briviza.services.portfolio.operation.download.ManifestXmlDownloadOperation;
import com.briviza.services.portfolio.operation.download.ManifestXmlParseOperation;
import com.briviza.services.portfolio.operation.download.RefreshProductIdsOperation;
import com.briviza.services.portfolio.operation.download.SetSharedResourcesOperation;
import com.briviza.services.portfolio.operation.download.SharedResourceDownloadOperation;
import com.briviza.services.portfolio.operation.download.SharedResourceDownloadOperationList;
import com.briviza.services.portfolio.operation.download.SharedResourceJsonDownloadOperation;
import com.briviza.services.portfolio.operation.download.SharedResourceJsonParseOperation;
import com.briviza.services.portfolio.operation.download.SharedResourcesDownloadOperationBucket;
import com.briviza.services.portfolio.operation.download.SharedResourcesDownloadOperationList;
import com.briviza.services.portfolio.operation.helpers.CollectionDependencyHelper;
import com.briviza.services.portfolio.operation.pinning.ClearPinFlagsOperation;
import com.briviza.services.portfolio.operation.pinning.PinCollectionArticlesOperation;
import com.briviza.services.portfolio.operation.pinning.PinCollectionBrowsePageOperation;
import com.briviza.services.portfolio.operation.pinning.PinCollectionDynamicBannersOperationList;
import com.briviza.services.portfolio.operation.pinning.PinCollectionOperationList;
import com.briviza.services.portfolio.operation.pinning.PinCollectionPagedChunksOperation;
import com.briviza.services.portfolio.operation.pinning.SetPinInProgressOperation;
import com.briviza.services.portfolio.operation.pinning.SetPinnedOperation;
import com.briviza.services.portfolio.operation.pinning.SetPinnedWithErrorOperation;
import com.briviza.services.portfolio.operation.pinning.UnpinCollectionOperation;
import com.briviza.services.portfolio.operation.pinning.UnpinCollectionOperationList;
import com.briviza.services.portfolio.operation.prefetch.PrefetchCardOperationList;
import com.briviza.services.portfolio.operation.purge.CollectionPurgeOperation;
import com.briviza.services.portfolio.operation.purge.DynamicContentPurgeOperation;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.operation.purge.SharedResourcePurgeOperation;
import com.briviza.services.portfolio.operation.purge.UpdateAccessedTimeOperation;
import com.briviza.services.portfolio.operation.refresh.CollectionRefreshOperation;
import com.briviza.services.portfolio.operation.refresh.EntityRefreshOperation;
import com.briviza.services.portfolio.operation.refresh.LayoutRefreshOperation;
import com.briviza.services.portfolio.operation.refresh.SearchRefreshOperation;
import com.briviza.services.portfolio.operation.update.CollectionSharedResourceUpdateCheckOperation;
import com.briviza.services.portfolio.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import com.briviza.services.portfolio.operation.update.CollectionUpdateCheckOperation;
import com.briviza.services.portfolio.operation.update.CollectionVisibilityCheckOperation;
import com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation;
import com.briviza.services.portfolio.operation.update.PublicationUpdateCheckOperation;
import com.briviza.services.portfolio.operation.update.SharedResourceUpdateCheckOperation;
import com.briviza.services.portfolio.pdf.MuPdfLibrary;
import com.briviza.services.portfolio.pdf.PdfManager;
import com.briviza.services.portfolio.persistence.ApplicationOpenHelper;
import com.briviza.services.portfolio.persistence.ModelObjectCache;
import com.briviza.services.portfolio.persistence.PersistenceManager;
import com.briviza.services.portfolio.persistence.UpgradeHelper;
import com.briviza.services.portfolio.placeholder.SdcardBrowserFragment;
import com.briviza.services.portfolio.placeholder.TestDpsDownloadTaskFragment;
import com.briviza.services.portfolio.placeholder.TestService;
import com.briviza.services.portfolio.placeholder.TestSettingsFragment;
import com.briviza.services.portfolio.placeholder.peekaboo.PeekabooManager;
import com.briviza.services.portfolio.preflightview.PreflightDrawerActivity;
import com.briviza.services.portfolio.preflightview.PreflightLoginActivity;
import com.briviza.services.portfolio.preflightview.PreflightModel;
import com.briviza.services.portfolio.preflightview.PreflightProfileActivity;
import com.briviza.services.portfolio.preflightview.PreflightProjectsAdapter;
import com.briviza.services.portfolio.preflightview.PreflightProjectsFragment;
import com.briviza.services.portfolio.proofing.ProofingService;
import com.briviza.services.portfolio.proofing.ProofingUtils;
import com.briviza.services.portfolio.purchasing.GooglePurchasingService;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.push.DpsGcmListenerService;
import com.briviza.services.portfolio.push.PushService;
import com.briviza.services.portfolio.push.RegistrationIntentService;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.SignalingArrayList;
import com.briviza.services.portfolio.signal.collection.SignalingHashMap;
import com.briviza.services.portfolio.socialshare.SocialShareService;
import com.briviza.services.portfolio.utils.ActivityLifecycleService;
import com.briviza.services.portfolio.utils.AlertUtils;
import com.briviza.services.portfolio.utils.AmasParser;
import com.briviza.services.portfolio.utils.ArticlesJsonParser;
import com.briviza.services.portfolio.utils.BackdoorUtils;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DownloadAndParseArticlesJsonOperation;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.ExceptionUtils;
import com.briviza.services.portfolio.utils.ExtensibilityUtils;
import com.briviza.services.portfolio.utils.ExternalIntentHandler;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.briviza.services.portfolio.utils.LoggingInterceptor;
import com.briviza.services.portfolio.utils.MediaUtils;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.NotificationHelper;
import com.briviza.services.portfolio.utils.PdfUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.SharedPreferencesFactory;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.StorageLocation;
import com.briviza.services.portfolio.utils.StorageLocationFactory;
import com.briviza.services.portfolio.utils.StorageUtils;
import com.briviza.services.portfolio.utils.TimeUtils;
import com.briviza.services.portfolio.utils.UriUtils;
import com.briviza.services.portfolio.utils.ViewUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.NetworkExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ScrollerFactory;
import com.briviza.services.portfolio.utils.factories.StreamFactory;
import com.briviza.services.portfolio.utils.factories.ViewFactory;
import com.briviza.services.portfolio.web.WebViewUtils;
import com.briviza.services.portfolio.webview.DpsCordovaWebViewFactory;
import com.briviza.services.portfolio.webview.DpsPluginJSInterceptor;
import com.briviza.services.portfolio.webview.DpsSystemWebView;
import com.briviza.services.portfolio.webview.DpsSystemWebViewClient;
import com.briviza.services.portfolio.webview.DpsWebViewGestureListener;
import com.briviza.services.portfolio.webview.DpsWebViewJavascriptInterface;
import com.briviza.services.portfolio.webview.InAppBrowserClient;
import com.briviza.services.portfolio.webview.InAppBrowserFragment;
import com.briviza.services.portfolio.webview.JavascriptEventToViewerGesture;
import com.briviza.services.portfolio.webview.JupiterHtmlContract;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;

@dagger.Module(library = true,
        staticInjections = {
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
                UriUtils.class},
        injects = {
                AcknowledgementActivity.class,
                ActivityLifecycleService.class,
                AlertUtils.class,
                AmasParser.class,
                AnalyticsAppEvents.class,
                AnalyticsTracker.class,
                ApplicationDownloadManager.class,
                ApplicationOpenHelper.class,
                Article.class,
                ArticleSharedResource.class,
                ArticleEvents.class,
                ArticlesJsonParser.class,
                ArticleViewController.class,
                ArticleViewUtils.class,
                ArticleXmlReader.class,
                AssetView.class,
                AuthenticationHandler.class,
                AuthenticationHandlerFactory.class,
                AuthProgressDialogFactory.class,
                BackdoorUtils.class,
                BackgroundAudioService.class,
                BackgroundExecutor.class,
                Banner.class,
                BannerEvents.class,
                BindingsFactory.class,
                BitmapFactory.class,
                BitmapPool.class,
                BitmapUtils.class,
                BrowseView.class,
                BrowseViewController.class,
                ButtonOverlayView.class,
                CardTemplate.class,
                ChromeCustomization.class,
                ClearPinFlagsOperation.class,
                Collection.class,
                CollectionActivity.class,
                CollectionChunks.class,
                CollectionDependencyHelper.class,
                CollectionDownloadManager.class,
                CollectionDrawerLayout.class,
                CollectionElement.class,
                CollectionElementsDownloadOperationBucket.class,
                CollectionEvents.class,
                CollectionFragment.class,
                CollectionLoadElementsOperation.class,
                CollectionLoadMoreElementsOperation.class,
                CollectionUpdateCheckOperation.class,
                CollectionVisibilityCheckOperation.class,
                CollectionPurgeOperation.class,
                CollectionRefreshOperation.class,
                CollectionSharedResourceUpdateCheckOperation.class,
                CollectionSharedResourceUpdateCheckOperationBucket.class,
                CollectionShellInPlaceUpdateOperation.class,
                CollectionViewController.class,
                CollectionViewUtils.class,
                ContentElement.class,
                ContentFactory.class,
                ContentLifecycleDelegateFactory.class,
                CQMApplication.class,
                CQMContext.class,
                CQMEntitlement.class,
                CQMUser.class,
                CrossfadeOverlayView.class,
                CrossfadeView.class,
                CustomVideoControls.class,
                CustomVideoView.class,
                DatabaseUtils.class,
                DeviceUtils.class,
                DownloadAndParseArticlesJsonOperation.class,
                DpsContentElementFetcher.class,
                DpsCordovaWebViewFactory.class,
                DpsDownloadManager.class,
                DpsDownloadRunnable.class,
                DpsDownloadRunnableFactory.class,
                DpsGcmListenerService.class,
                DpsGestureDetector.class,
                DpsGestureListener.class,
                DpsOkHttpFetcher.class,
                DpsPluginJSInterceptor.class,
                DpsSafeKeyGenerator.class,
                DpsSystemWebView.class,
                DpsSystemWebViewClient.class,
                DpsWebViewGestureListener.class,
                DpsWebViewJavascriptInterface.class,
                DrawerItemHolder.class,
                DrawerView.class,
                DynamicBanner.class,
                DynamicBannerSharedResource.class,
                DynamicContent.class,
                DynamicContentDownloadAndParseOperation.class,
                DynamicContentDownloadAndParseOperationBucket.class,
                DynamicContentDownloadAndParseOperationList.class,
                DynamicContentManifestXmlReader.class,
                DynamicContentPurgeOperation.class,
                DynamicContentSharedResource.class,
                DynamicContentUpdateAndDownloadOperationList.class,
                DynamicContentUpdateOperationList.class,
                Entitlement.class,
                EntitlementHelper.class,
                EntitlementParser.class,
                EntitlementService.class,
                Entity.class,
                EntityDeliveryServiceParser.class,
                EntityFactory.class,
                EntityRefreshOperation.class,
                EntityUpdateCheckOperation.class,
                ExtensibilityUtils.class,
                ExternalIntentHandler.class,
                FileUtils.class,
                FilteredCollection.class,
                FixedLayoutArticleContentViewController.class,
                ExceptionUtils.class,
                FilteredCollectionData.class,
                FolioXmlReader.class,
                FontUtils.class,
                FullscreenCustomVideoControls.class,
                FullscreenVideoActivity.class,
                GooglePurchasingService.class,
                HtmlArticleContentViewController.class,
                HtmlAssetView.class,
                HtmlCardView.class,
                HtmlCardWebView.class,
                HttpUtils.class,
                ImageCardView.class,
                ImageOverlayView.class,
                ImagePanOverlayView.class,
                ImageSequenceOverlayView.class,
                InAppBrowserActivity.class,
                InAppBrowserClient.class,
                InAppBrowserFragment.class,
                InvalidateLifecycleButton.class,
                JavascriptEventToViewerGesture.class,
                JupiterHtmlContract.class,
                Layout.class,
                LayoutCardTemplate.class,
                LayoutRefreshOperation.class,
                LoggingService.class,
                ManifestJsonDownloadOperation.class,
                ManifestJsonReader.class,
                ManifestJsonParser.class,
                ManifestJsonParseOperation.class,
                ManifestXmlDownloadOperation.class,
                ManifestXmlParseOperation.class,
                MasterAccount.class,
                MediaPlaybackManager.class,
                MediaUtils.class,
                MemoryManager.class,
                MeteringDwellManager.class,
                ModelObjectCache.class,
                MultiStateOverlayView.class,
                NativeAuthenticationFragment.class,
                NavigationController.class,
                NetworkExecutor.class,
                NetworkUtils.class,
                NotificationHelper.class,
                OperationFactory.class,
                OperationManager.class,
                OperationProgressBar.class,
                OperationProgressWheel.class,
                OverlayActionTasks.OpenLinkActionTask.class,
                OverlayActionTasks.ParallelActionTask.class,
                OverlayBindingActionService.class,
                OverlayTracker.class,
                PagedChunk.class,
                PaywallDialogFragment.class,
                PdfAssetView.class,
                PdfFitWidthArticleContentViewController.class,
                PdfManager.class,
                PeekabooManager.class,
                PersistenceManager.class,
                PersistenceUtils.class,
                PinCollectionArticlesOperation.class,
                PinCollectionBrowsePageOperation.class,
                PinCollectionPagedChunksOperation.class,
                PinCollectionDialogFragment.class,
                PinCollectionDynamicBannersOperationList.class,
                PinCollectionOperationList.class,
                PinManager.class,
                PinNotificationService.class,
                PinUtils.class,
                PreferencesService.class,
                PrefetchCardOperationList.class,
                PreflightLoginActivity.class,
                PreflightDrawerActivity.class,
                PreflightModel.class,
                PreflightProfileActivity.class,
                PreflightProjectsAdapter.class,
                PreflightProjectsFragment.class,
                PreflightPublication.class,
                ProofingService.class,
                ProofingUtils.class,
                Publication.class,
                PublicationUpdateCheckOperation.class,
                PurchaseOperation.class,
                PurchasingService.class,
                PurgeManager.class,
                PushService.class,
                RefreshEntitlementsOperation.class,
                RefreshOffersOperation.class,
                RefreshProductIdsOperation.class,
                RegistrationIntentService.class,
                RendererFactory.class,
                ScrollableFrameOverlayView.class,
                ScrollerFactory.class,
                ScrollView2D.class,
                SdcardBrowserFragment.class,
                SearchEvents.class,
                SearchRefreshOperation.class,
                SetPinInProgressOperation.class,
                SetPinnedOperation.class,
                SetPinnedWithErrorOperation.class,
                SetSharedResourcesOperation.class,
                SettingsActivity.class,
                SettingsFragment.class,
                SettingsService.class,
                SharedPreferencesFactory.class,
                SharedResource.class,
                SharedResourceJsonDownloadOperation.class,
                SharedResourceJsonParseOperation.class,
                SharedResourceDownloadOperation.class,
                SharedResourceDownloadOperationList.class,
                SharedResourcesDownloadOperationBucket.class,
                SharedResourcesDownloadOperationList.class,
                SharedResourcePurgeOperation.class,
                SharedResourceUpdateCheckOperation.class,
                SharedResourceUtils.class,
                SignalFactory.class,
                SignInOperation.class,
                SignOutOperation.class,
                SocialShareService.class,
                SplashScreenView.class,
                StorageLocation.class,
                StorageLocationFactory.class,
                StorageSelectorFragment.class,
                StorageUtils.class,
                SlideshowAnimator.class,
                StreamFactory.class,
                TestDpsDownloadTaskFragment.class,
                TestService.class,
                TestSettingsFragment.class,
                ThreadUtils.class,
                TimeUtils.class,
                UnpinCollectionOperation.class,
                UnpinCollectionOperationList.class,
                UnversionedReference.class,
                UpdateAccessedTimeOperation.class,
                UpdatePill.class,
                UpgradeHelper.class,
                VersionedEntityMimeTypes.class,
                VideoOverlayTracker.class,
                VideoOverlayView.class,
                VideoOverlayViewModel.class,
                ViewControllerFactory.class,
                ViewFactory.class,
                ViewUtils.class,
                WebViewAuthenticationFragment.class,
                WebOverlayView.class,
                WebViewUtils.class
        }
)
public class ApplicationModule {
    /**
     * The application held by this module.
     */
    private MainApplication _app;

    /**
     * Instantiates a new application module.
     *
     * @param app the app
     */
    public ApplicationModule(MainApplication app) {
        // Six of the provider methods read this field: application, main application, context,
        // graph, resources and the database helper. A module built through the no-argument
        // constructor leaves it null, so those providers return null or fail when they call
        // methods on it.
        _app = app;
    }

    /**
     * Instantiates a new application module without an application.
     */
    public ApplicationModule() {
    }

    /**
     * Get the application.
     *
     * @return the application.
     */
    @Provides
    Application provideApplication() {
        // Returns the stored application typed as Application. It is null when the module came
        // from the no-argument constructor.
        return _app;
    }

    /**
     * Provides the MainApplication for use by objects injected with this module.
     *
     * @return the application.
     */
    @Provides
    MainApplication provideMainApplication() {
        // The same object as provideApplication, under its concrete type, for classes that need
        // MainApplication's own methods such as getApplicationGraph.
        return _app;
    }

    /**
     * Get the application's context.
     *
     * @return The application's context
     */
    @Provides
    Context provideContext() {
        // The application itself serves as the Context. Injected code therefore holds a context
        // that lives as long as the application, not an activity's, and the database helper is
        // opened with it.
        return _app;
    }

    /**
     * Get the Object Graph.
     *
     * @return The object graph
     */
    @Provides
    ObjectGraph provideGraph() {
        // Not cached, because this provider is not a singleton. Each request returns whatever
        // graph the application holds at that time. This is also the graph
        // providesApplicationOpenHelper uses for member injection.
        return _app.getApplicationGraph();
    }

    /**
     * Provide Resources
     *
     * @return the application's resources
     */
    @Provides
    Resources provideResources() {
        // Each injection receives the Resources the application reports when the injection
        // happens, because nothing here stores them.
        return _app.getResources();
    }

    /**
     * Provide a single ApplicationOpenHelper instance per-application.
     *
     * @return A new ApplicationOpenHelper
     */
    @Provides
    @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
        // ORMLite's OpenHelperManager is told the helper class before getHelper is called.
        // Otherwise OpenHelperManager must find the helper class by other means, and with it set
        // the helper class is ApplicationOpenHelper.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // getHelper returns ORMLite's shared helper and increments its usage count. As a singleton
        // provider, this takes one reference per graph and does not release it in this method.
        // appContext is the application itself, delivered through the Context binding.
        ApplicationOpenHelper helper = OpenHelperManager.getHelper(
                appContext,
                ApplicationOpenHelper.class);

        // ORMLite constructs the helper, not Dagger, so its @Inject fields are filled afterwards
        // by members injection. That requires ApplicationOpenHelper to be listed in injects. The
        // graph comes from the application rather than from this module, so the application must
        // already hold its graph when the helper is first requested.
        _app.getApplicationGraph().inject(helper);

        // Returned after injection, so every consumer receives a helper whose injected fields are
        // already set.
        return helper;
    }


    /**
     * Provide a single AnimatorSet factory per-application.
     *
     * @return A new AnimatorSetFactory
     */
    @Provides
    @Singleton
    AnimatorSetFactory provideAnimatorSetFactory() {
        // Plain construction with no dependencies. @Singleton makes the graph hand out this one
        // factory.
        return new AnimatorSetFactory();
    }

    /**
     * Provide a single ConnectivityManager per-application.
     *
     * @return the system ConnectivityManager
     */
    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // Fetches the service through MainApplication.getAppContext() instead of the module's
        // field, so it depends on that static context being set rather than on how the module was
        // constructed. The cast is needed because getSystemService returns Object. For
        // CONNECTIVITY_SERVICE it returns a ConnectivityManager.
        return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Provide a singleton ReferralMetrics
     *
     * @return A new ReferralMetrics
     */
    @Provides
    @Singleton
    ReferralMetrics provideReferralMetrics() {
        // No configuration: ReferralMetrics is created with its default constructor, and
        // @Singleton shares it across the graph.
        return new ReferralMetrics();
    }

    /**
     * Get a generic scheduled executor
     *
     * @return a scheduled executor with six named threads
     */
    @Provides
    @Singleton
    ScheduledExecutorService provideScheduledExecutor() {
        // Six core threads. A scheduled pool stays at its core size and queues further tasks, so
        // at most six scheduled tasks run at once and a seventh waits for a free thread. The
        // thread factory from ThreadUtils receives the name "ScheduledExecutor" for the threads it
        // creates.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }

    /**
     * Get a web client for performing network operations.
     *
     * @return OkHttpClient
     */
    @Provides
    @Singleton
    OkHttpClient provideHttpClient() {
        // Connect, read and write timeouts are each thirty seconds. For example, a server that
        // sends nothing for 30 seconds in the middle of a response fails the read with a timeout
        // instead of blocking the calling thread indefinitely.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);

        // performance builds get a network logging interceptor
        if (MainApplication.isPerformance()) {
            // A network interceptor runs for each request actually sent over the network,
            // including redirects and retries, and sees the headers OkHttp adds before sending.
            // Here it gets a new LoggingInterceptor.
            clientBuilder.addNetworkInterceptor(new LoggingInterceptor());
        }

        // build() fixes the configuration. Because the provider is a singleton,
        // MainApplication.isPerformance() is checked only once, when the client is first
        // requested.
        return clientBuilder.build();
    }

    /**
     * Get an AuthenticationProvider.
     *
     * @return the entitlement service acting as authentication provider
     */
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        // The EntitlementService is returned as itself, which compiles only because it implements
        // AuthenticationProvider. Code that injects either type works with that same object. With
        // @Singleton, the first EntitlementService handed in remains the provider for the graph's
        // lifetime.
        return entitlementService;
    }

    // One JsonFactory for the graph. Jackson factories are meant to be shared once configured, and
    // they create parsers and generators on demand.
    @Provides
    @Singleton
    JsonFactory provideJsonFactory() {
        // A default factory with no features changed, so parsers built from it use Jackson's
        // default settings.
        return new JsonFactory();
    }

    /**
     * Provide a singleton PurchasingService appropriate for the given marketplace.
     *
     * @return A new PurchasingService, or null if the marketplace is not Google.
     */
    @Provides
    @Singleton
    PurchasingService providePurchasingService(SettingsService settingsService) {
        // The marketplace is read once. Under @Singleton, the value SettingsService reports on the
        // first request decides the purchasing service for the whole graph, and later changes to
        // the setting are not reflected.
        Marketplace marketplace = settingsService.getMarketplace();
        // Only the GOOGLE marketplace gets an implementation. Enum constants are unique instances,
        // so == compares them directly.
        if (marketplace == Marketplace.GOOGLE) {
            // A new GooglePurchasingService is created here and becomes the graph's single
            // PurchasingService.
            return new GooglePurchasingService();
        }

        // Any other marketplace, and a null marketplace, yields null. Code that injects
        // PurchasingService must therefore expect that no service is available.
        return null;
    }
}
