/*
 * Turns article-model overlay objects into IOverlayView instances by testing the overlay's runtime
 * type, and hands each new view only the injected services it needs. An image overlay becomes up
 * to three layered ImageOverlayViews: thumbnail, full and PDF viewport. They are wrapped in a
 * CrossfadeOverlayView whenever a thumbnail or viewport exists. A hyperlink overlay is rewritten
 * into an equivalent ButtonOverlay with a click binding that opens its URI, then built through the
 * same path as real buttons. MultiStateOverlayView and StateView receive the factory itself, so
 * nested content is created through this instance. Dependencies arrive by field injection after
 * the no-argument constructor, so no method may run before injection completes.
 */
package com.briviza.services.portfolio.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.AudioOverlay;
import com.briviza.services.portfolio.articlemodel.ButtonOverlay;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.HyperlinkOverlay;
import com.briviza.services.portfolio.articlemodel.ImageOverlay;
import com.briviza.services.portfolio.articlemodel.ImagePanOverlay;
import com.briviza.services.portfolio.articlemodel.ImageSequenceOverlay;
import com.briviza.services.portfolio.articlemodel.MultiStateOverlay;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OpenLinkAction;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.articlemodel.RasterAsset;
import com.briviza.services.portfolio.articlemodel.ScrollableFrameOverlay;
import com.briviza.services.portfolio.articlemodel.VideoOverlay;
import com.briviza.services.portfolio.articlemodel.WebviewOverlay;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.ArticleViewUtils;
import com.briviza.services.portfolio.collectionview.model.VideoOverlayViewModel;
import com.briviza.services.portfolio.content.LoadPriority;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.RendererFactory;
import com.briviza.services.portfolio.content.overlays.web.WebOverlayView;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.image.BitmapFactory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.MediaUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Overlay factory.
 */
@Singleton
public class OverlayFactory {

    /**
     * These fields are package-visible so the inject adapter can assign them. They are null until
     * injection completes.
     */
    @Inject RendererFactory       _rendererFactory;
    @Inject ArticleViewUtils      _articleViewUtils;
    @Inject BitmapFactory         _bitmapFactory;
    @Inject ThreadUtils           _threadUtils;
    @Inject SignalFactory         _signalFactory;
    @Inject BitmapUtils           _bitmapUtils;
    @Inject BackgroundExecutor    _executor;
    @Inject MediaPlaybackManager  _mediaManager;
    @Inject MediaUtils            _mediaUtils;

    /**
     * Default constructor.
     */
    public OverlayFactory() {
    }

    /**
     * Get content for the specified overlay.
     *
     * @param collectionContext context
     * @param overlay overlay
     * @param anchorScale scale
     * @return new overlay view
     */
    public IOverlayView contentForOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, Overlay overlay, float anchorScale, IOverlayDataStore overlayDataStore) {
        // The first matching instanceof wins, and an overlay of any unlisted type yields null,
        // which callers must handle. A new view is created on every call, and nothing is cached.
        // The video branch does not cast the overlay; it asks collectionContext for a view model
        // and casts that result to VideoOverlayViewModel.
        return overlay instanceof ImageOverlay             ? contentForImageOverlay(collectionContext, contentContext, (ImageOverlay) overlay, anchorScale) :
               overlay instanceof HyperlinkOverlay         ? contentForHyperlinkOverlay(collectionContext, contentContext, (HyperlinkOverlay) overlay, overlayDataStore) :
               overlay instanceof MultiStateOverlay        ? new MultiStateOverlayView(collectionContext, contentContext, (MultiStateOverlay) overlay, overlayDataStore, this, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils) :
               overlay instanceof ButtonOverlay            ? contentForButtonOverlay(collectionContext, contentContext, (ButtonOverlay) overlay, overlayDataStore) :
               overlay instanceof WebviewOverlay           ? new WebOverlayView(collectionContext, contentContext, (WebviewOverlay) overlay, _signalFactory, _threadUtils) :
               overlay instanceof VideoOverlay             ? new VideoOverlayView(collectionContext, contentContext, (VideoOverlayViewModel) collectionContext.getOverlay(collectionContext, contentContext, overlay), _signalFactory) :
               overlay instanceof ScrollableFrameOverlay   ? new ScrollableFrameOverlayView(collectionContext, contentContext, (ScrollableFrameOverlay) overlay, anchorScale, _signalFactory) :
               overlay instanceof ImageSequenceOverlay     ? new ImageSequenceOverlayView(collectionContext, contentContext, (ImageSequenceOverlay) overlay, _bitmapUtils) :
               overlay instanceof ImagePanOverlay          ? new ImagePanOverlayView(collectionContext, contentContext, (ImagePanOverlay) overlay, anchorScale, _signalFactory) :
               overlay instanceof AudioOverlay             ? new AudioOverlayView(collectionContext, contentContext, (AudioOverlay) overlay, _executor, _threadUtils, _mediaUtils, _mediaManager,
                                                                                  _bitmapFactory, _bitmapUtils, _signalFactory) :
                                                             null;
    }

    // Private

    private IOverlayView contentForImageOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, ImageOverlay overlay, float anchorScale) {
        // Stays null when the overlay has no asset, so the caller gets null after the warning is
        // logged.
        IOverlayView view = null;

        if (overlay.asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", overlay.id);
        } else {

            // A PDF asset is rendered unscaled, and any other asset is scaled to fit. The
            // thumbnail, full and viewport views all share this one flag.
            final boolean isPdf = overlay.asset instanceof PdfAsset;
            final boolean scaleToFit = !isPdf;

            // Thumbnail view (full view z'd under everything else)
            ImageOverlayView thumbnailView = null;
            // A thumbnail is built for any asset type and loads with OVERLAY_BACKGROUND priority,
            // separate from the full view's OVERLAY priority.
            if (overlay.thumbnail != null) {
                thumbnailView = new ImageOverlayView(collectionContext, contentContext, overlay, overlay.thumbnail, _rendererFactory.rendererForAsset(overlay.thumbnail), LoadPriority.ContentType.OVERLAY_BACKGROUND, anchorScale,
                                                     _signalFactory, scaleToFit);
            }

            // Full view
            final ImageOverlayView fullView;
            // For a PDF the full view uses the PDF renderer with its boolean argument false, while
            // the viewport below passes true. Both use the same asset.
            if (isPdf) {
                fullView = new ImageOverlayView(collectionContext, contentContext, overlay, overlay.asset, _rendererFactory.rendererForPdfAsset((PdfAsset) overlay.asset, false, null), LoadPriority.ContentType.OVERLAY, anchorScale,
                                                _signalFactory, scaleToFit);
            } else {
                fullView = new ImageOverlayView(collectionContext, contentContext, overlay, overlay.asset, _rendererFactory.rendererForAsset(overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScale,
                                                _signalFactory, scaleToFit);
            }

            // Viewport view
            ImageOverlayView viewportView = null;
            if (isPdf) {
                // Only a PDF gets a viewport view, and it loads under the OVERLAY_VIEWPORT content
                // type.
                viewportView = new ImageOverlayView(collectionContext, contentContext, overlay, overlay.asset, _rendererFactory.rendererForPdfAsset((PdfAsset) overlay.asset, true, null), LoadPriority.ContentType.OVERLAY_VIEWPORT, anchorScale,
                                                    _signalFactory, scaleToFit);
            }

            // Now, create the actual result view we are going to return
            view = fullView;
            // For example, a raster asset without a thumbnail leaves both optional views null and
            // returns the bare full view. A raster asset with a thumbnail, or any PDF, returns a
            // crossfade wrapping the non-null layers.
            if (viewportView != null || thumbnailView != null) {
                view = new CrossfadeOverlayView(collectionContext.getActivity(), LoadPriority.ContentType.OVERLAY, thumbnailView, fullView, viewportView, _signalFactory, contentContext, overlay, -1);
            }

            // Set content description
            if (overlay.contentDescriptionForAutomation != null) {
                // The description goes on the returned view, which is the crossfade wrapper when
                // one was made, not on the inner full view.
                view.getView().setContentDescription(overlay.contentDescriptionForAutomation);
            }

        }

        return view;
    }

    /**
     * Converts the hyperlink into a ButtonOverlay so that a hyperlink reaches the user as a
     * ButtonOverlayView.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, HyperlinkOverlay overlay, IOverlayDataStore overlayDataStore) {

        ButtonOverlayView view = null;

        ButtonOverlay buttonOverlay;

        // Without bounds there is nothing to size the button or its state assets, so null is
        // returned.
        if (overlay.bounds == null) {
            view = null;
        } else {

            // The synthetic button reuses the hyperlink's id.
            buttonOverlay = new ButtonOverlay(overlay.id);

            buttonOverlay.bounds = overlay.bounds;
            // The URI text serves as the description only when no explicit description exists.
            // Otherwise the explicit one is copied, which is null when both are null.
            if (overlay.uri != null && overlay.contentDescriptionForAutomation == null) {
                buttonOverlay.contentDescriptionForAutomation = overlay.uri.toString();
            } else {
                buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
            }

            // A single CLICK binding carries an OpenLinkAction with the hyperlink's URI,
            // confirmation flag and open-in-application flag.
            OnEventOverlayBinding onEvent = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            OpenLinkAction linkAction = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
            onEvent.action = linkAction;
            buttonOverlay.bindings.add(onEvent);

            // Each state image becomes a RasterAsset sized to the bounds. For example, bounds 200
            // wide and 50 high give Dimension(200, 50) for both the up and down assets.
            if (overlay.upStateAssetUri != null) {
                Asset asset = new RasterAsset(overlay.upStateAssetUri,
                                                   overlay.upStateAssetSource,
                                                   new Dimension(overlay.bounds.width(), overlay.bounds.height()));

                buttonOverlay.normalAsset = asset;
            }

            if (overlay.downStateAssetUri != null) {
                Asset asset = new RasterAsset(overlay.downStateAssetUri,
                                                   overlay.downStateAssetSource,
                                                   new Dimension(overlay.bounds.width(), overlay.bounds.height()));
                buttonOverlay.downAsset = asset;
            }

            // From here the hyperlink follows exactly the same construction as a ButtonOverlay
            // received directly.
            view = contentForButtonOverlay(collectionContext, contentContext, buttonOverlay, overlayDataStore);
        }

        return view;

    }

    private ButtonOverlayView contentForButtonOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, ButtonOverlay overlay, IOverlayDataStore overlayDataStore) {
        // The button view gets the renderer factory so it can render its normal and down assets
        // itself.
        ButtonOverlayView buttonOverlayView = new ButtonOverlayView(collectionContext, contentContext, overlay, overlayDataStore, _rendererFactory, _signalFactory,
                _threadUtils, _bitmapUtils);
        return buttonOverlayView;
    }

    /**
    * Create new instance of {@link StateView}.
    *
    * @param collectionContext context
    * @param state state
    * @param anchorScale scale
    * @return newly created view
    */
    StateView createStateView(CollectionContext collectionContext, DynamicContentContext contentContext, MultiStateOverlay.State state, float anchorScale, IOverlayDataStore overlayDataStore) {
        // Passing this lets a state build its own child overlays through this same factory.
        return new StateView(collectionContext, contentContext, state, anchorScale, overlayDataStore, this, _articleViewUtils, _threadUtils, _signalFactory);
    }

    /**
     * Get remote view for audio notification.
     *
     * @return view
     */
    RemoteViews getViewForAudioNotification() {
        // The layout is resolved against the application context's package, so it does not depend
        // on any activity.
        RemoteViews view = new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.view_audio_notification);
        return view;
    }

    /**
     * Get builder for audio notification.
     *
     * @param context context
     * @return builder
     */
    NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
        // The builder comes back unconfigured, and the caller sets all notification content.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        return builder;
    }

}
