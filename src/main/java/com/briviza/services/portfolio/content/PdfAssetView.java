/*
 * Shows a rendered PDF page region as a bitmap and makes the page's hyperlinks tappable. On the
 * first posted bitmap, the asset's page-space links are clipped to the sub-page region, shifted to
 * region-local coordinates and copied. Their rects are then scaled by `_scalingFactor` into
 * `scaledRect`, and this is redone on every scaling change. A single tap is converted to
 * view-local coordinates and tested against those scaled rects to start external or in-document
 * navigation. When a preference is set, each bitmap also gets blue link outlines drawn into it
 * before it is handed to the base class.
 */
package com.briviza.services.portfolio.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.gesture.HasOnDoubleTapListener;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.image.RefCountedBitmap;
import com.briviza.services.portfolio.image.RefCountedPdfBitmap;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.PreferencesService;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * An {@link AssetView} for {@link PdfAsset} instances
 *
 * @see AssetView
 */
public class PdfAssetView extends AssetView implements HasOnDoubleTapListener, HasOnGestureListener {

	@Inject
	PreferencesService _preferencesService;

	private final PdfAsset _pdfAsset;
	/**
	 * Cleared on the first `postBitmap` so the links are built once.
	 */
	private boolean _firstPostBitmap = true;
	/**
	 * Stays null until the first `postBitmap` runs and the asset has links. Each entry is a copy
	 * whose `rect` is region-local and unscaled, while its `scaledRect` is in view pixels.
	 */
	private ArrayList<LinkInfo> _hyperLinksInSubPageRegion = null;
	private final RectF _subPageRegion;
	/**
	 * Read once at construction, defaulting to false.
	 */
	private final boolean _hyperlinkOutlinerEnabled;

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown( final MotionEvent e ) {
			// Returning true claims the down event, so the detector keeps tracking the gesture
			// through to single-tap confirmation.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed( final MotionEvent e ) {
			boolean hit = false;

			if( _hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty() ) {
				// `scaledRect` is in view-local pixels, so the raw screen point is shifted by the
				// view's screen origin. For example, a view at (100,200) with a raw tap at
				// (150,260) tests the point (50,60).
				final int[] currentLocation = new int[ 2 ];
				getLocationOnScreen( currentLocation );
				final PointF point = new PointF();
				point.x = e.getRawX() - currentLocation[ 0 ];
				point.y = e.getRawY() - currentLocation[ 1 ];
				// The loop does not stop at the first match, so every link whose rect contains the
				// point is acted on.
				for( int i = 0; i < _hyperLinksInSubPageRegion.size(); i++ ) {
					final LinkInfo link = _hyperLinksInSubPageRegion.get( i );
					if( link.scaledRect != null && link.scaledRect.contains( point.x, point.y ) ) {
						if( link instanceof LinkInfoExternal ) {
							DpsLog.v( DpsLogCategory.PDF_HYPER_LINK, "ExternalHyperlink: %s is tapped.", ( (LinkInfoExternal)link ).url );
							final Uri uri = Uri.parse( ( (LinkInfoExternal)link ).url );
							_context.getNavigationController().handleUri( null, uri, true );
							hit = true;
						}
						else if( link instanceof LinkInfoInternal ) {
							DpsLog.v( DpsLogCategory.PDF_HYPER_LINK, "InternalHyperlink: %d is tapped.", ( (LinkInfoInternal)link ).pageNumber );
							final String navto = "navto://relative/current#" + Integer.toString( ( (LinkInfoInternal)link ).pageNumber );
							_context.getNavigationController().handleNavToUri( Uri.parse( navto ) );
							hit = true;
						}
						else if( link instanceof LinkInfoRemote ) {
							// Remote links are only logged and leave `hit` unchanged.
							DpsLog.v( DpsLogCategory.PDF_HYPER_LINK, "RemoteHyperlink: %s %d is tapped.", ( (LinkInfoRemote)link ).fileSpec,
									( (LinkInfoRemote)link ).pageNumber );
						}
						else {
							DpsLog.e( DpsLogCategory.PDF_HYPER_LINK, "Unknown Hyperlink is tapped: %s" + link.toString() );
						}
					}
				}
			}

			// True only if an external or internal link was handled.
			return hit;
		}
	};

	/**
	 * Creates a new instance
	 *
	 * @param context
	 * @param pdfAsset
	 * @param renderer
	 * @param contentType
	 * @param anchorScalingFactor
	 * @param scalingFactorAdjuster
	 * @param signalFactory
	 * @see {@link AssetView}
	 */
	public PdfAssetView( final CollectionContext context, final PdfAsset pdfAsset, final PdfAssetRenderer renderer, final LoadPriority.ContentType contentType, final float anchorScalingFactor, final float scalingFactorAdjuster,
			final SignalFactory signalFactory ) {
		super( context, pdfAsset, renderer, contentType, anchorScalingFactor, scalingFactorAdjuster, signalFactory );
		_pdfAsset = pdfAsset;
		// The renderer's region is kept as a float rect in page coordinates and is used to clip
		// and offset each link.
		_subPageRegion = new RectF( renderer.getSubPageRegion() );
		_hyperlinkOutlinerEnabled = _preferencesService.getBoolean( "EnablePdfHyperlinkOutliner", false );
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public void setScalingFactor( final float anchorScalingFactor, final float currentScalingFactor, final Rect viewport, final boolean scaleEnd ) {
		super.setScalingFactor( anchorScalingFactor, currentScalingFactor, viewport, scaleEnd );
		// This runs after the base update, so the rects use whatever `_scalingFactor` the base
		// class holds at that point.
		updateHyperLinks();
	}

	/* (non-Javadoc)
	 * @see com.briviza.services.portfolio.content.AssetView#postBitmap(com.briviza.services.portfolio.image.RefCountedBitmap)
	 */
	@Override
	protected synchronized void postBitmap( final RefCountedBitmap bitmap ) {
		// The method is synchronized, so only one caller can see the flag still set.
		if( _firstPostBitmap ) {
			_firstPostBitmap = false;
			fetchAndUpdateHyperLinks();
		}
		// This cast relies on the renderer producing `RefCountedPdfBitmap` instances.
		RefCountedPdfBitmap pdfBitmap = (RefCountedPdfBitmap)bitmap;
		// The outlines are drawn into the bitmap's pixels before the base class receives it, so
		// they show in the displayed image.
		if( _hyperlinkOutlinerEnabled ) {
			outlinePdfHyperlink( pdfBitmap );
		}
		super.postBitmap( pdfBitmap );
	}

	private void fetchAndUpdateHyperLinks() {
		// With no links, the list stays null and the flag is already cleared, so taps and outlines
		// do nothing for this view.
		if( _pdfAsset != null && _pdfAsset.hyperLinks != null ) {
			_hyperLinksInSubPageRegion = new ArrayList<LinkInfo>();
			final LinkInfo[] hyperLinksInPage = _pdfAsset.hyperLinks;
			for( int i = 0; i < hyperLinksInPage.length; i++ ) {
				final LinkInfo link = hyperLinksInPage[ i ];
				final RectF rect = new RectF( link.rect );
				// `intersect` shrinks `rect` to the overlap and returns false when there is none,
				// which drops links outside the region. With region (100,100,300,300) and link
				// (250,280,400,320), the clip gives (250,280,300,300) and the offset below gives
				// (150,180,200,200).
				if( rect.intersect( _subPageRegion ) ) {
					rect.offset( -_subPageRegion.left, -_subPageRegion.top );
					// The copy carries the clipped rect, leaving the asset's own link objects
					// untouched.
					_hyperLinksInSubPageRegion.add( copyLinkInfoWithNewRect( link, rect ) );
				}
			}
			updateHyperLinks();
		}
	}

	private void updateHyperLinks() {
		if( _hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty() ) {
			for( int i = 0; i < _hyperLinksInSubPageRegion.size(); i++ ) {
				final LinkInfo link = _hyperLinksInSubPageRegion.get( i );
				final RectF origRect = link.rect;
				// Each region-local rect is scaled uniformly. With factor 2, (150,180,200,200)
				// becomes (300,360,400,400).
				final RectF adjRect = new RectF( origRect.left * _scalingFactor, origRect.top * _scalingFactor, origRect.right * _scalingFactor, origRect.bottom * _scalingFactor );
				link.scaledRect = adjRect;
			}
		}
	}

	private void outlinePdfHyperlink( final RefCountedPdfBitmap pdfBitmap ) {
		if( _hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty() && pdfBitmap != null ) {
			final Bitmap bitmap = pdfBitmap.getBitmap();
			// The canvas draws directly into the posted bitmap, which Android requires to be
			// mutable.
			final Canvas canvas = new Canvas( bitmap );
			for( int i = 0; i < _hyperLinksInSubPageRegion.size(); i++ ) {
				final LinkInfo link = _hyperLinksInSubPageRegion.get( i );
				if( link.scaledRect != null ) {
					final Paint paint = new Paint();
					paint.setColor( Color.BLUE );
					paint.setStrokeWidth( 2 );
					paint.setStyle( Paint.Style.STROKE );
					canvas.drawRect( link.scaledRect.left, link.scaledRect.top, link.scaledRect.right, link.scaledRect.bottom, paint );
				}
			}
		}
	}

	/**
	 * The copy keeps the link's target fields and uses the new rect. For any other `LinkInfo`
	 * subclass, it logs an error and returns null.
	 */
	private LinkInfo copyLinkInfoWithNewRect( final LinkInfo link, final RectF rect ) {
		LinkInfo ret = null;
		if( link instanceof LinkInfoExternal ) {
			ret = new LinkInfoExternal( rect.left, rect.top, rect.right, rect.bottom, ( (LinkInfoExternal)link ).url );
		}
		else if( link instanceof LinkInfoInternal ) {
			ret = new LinkInfoInternal( rect.left, rect.top, rect.right, rect.bottom, ( (LinkInfoInternal)link ).pageNumber );
		}
		else if( link instanceof LinkInfoRemote ) {
			ret = new LinkInfoRemote( rect.left, rect.top, rect.right, rect.bottom, ( (LinkInfoRemote)link ).fileSpec, ( (LinkInfoRemote)link ).pageNumber, ( (LinkInfoRemote)link ).newWindow );
		}
		else {
			DpsLog.e( DpsLogCategory.PDF_HYPER_LINK, "Invalid LinkInfo" );
		}

		return ret;
	}

}
