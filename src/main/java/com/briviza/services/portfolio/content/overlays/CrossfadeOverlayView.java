/*
 * Acts as an overlay view while leaving all crossfading of its background, foreground and viewport
 * content to `CrossfadeView`. It only keeps the overlay model and content context passed at
 * construction, and the two `IOverlayView` getters return them unchanged.
 */
package com.briviza.services.portfolio.content.overlays;

import android.app.Activity;

import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.content.CrossfadeView;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.content.LoadPriority;
import com.briviza.services.portfolio.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final DynamicContentContext _contentContext;
    private final Overlay _overlay;

    /**
     * Every display argument, including the duration, goes to `CrossfadeView`. Only the context
     * and the overlay are kept here.
     */
    public CrossfadeOverlayView(Activity activity, LoadPriority.ContentType contentType, IContent backgroundView, IContent foregroundView, IContent viewportView, SignalFactory signalFactory, DynamicContentContext contentContext, Overlay overlay, int duration) {
        super(activity, contentType, backgroundView, foregroundView, viewportView, signalFactory, duration);
        _contentContext = contentContext;
        _overlay = overlay;
    }

    // region IOverlayView

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    // endregion
}
