/*
 * Builds the app's views and its collection fragment, mostly by inflating XML layouts through the
 * activity's LayoutInflater and casting the root to the expected view class. Several methods then
 * finish setup by handing the injected services to the new view's postConstruct, or by registering
 * the view with chrome customization. The collection fragment is either restored from saved state
 * or added with a new fragment transaction. The factory keeps no per-view state, and its fields
 * are set once by injection before any method uses them.
 */
package com.briviza.services.portfolio.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.browseview.view.BrowseView;
import com.briviza.services.portfolio.browseview.view.HtmlCardView;
import com.briviza.services.portfolio.browseview.view.ImageCardView;
import com.briviza.services.portfolio.browseview.view.UpdatePill;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.collectionview.CollectionFragment;
import com.briviza.services.portfolio.collectionview.paywall.PaywallView;
import com.briviza.services.portfolio.collectionview.pinning.PinManager;
import com.briviza.services.portfolio.collectionview.pinning.PinView;
import com.briviza.services.portfolio.collectionview.view.ArticleView;
import com.briviza.services.portfolio.collectionview.view.CollectionDrawerLayout;
import com.briviza.services.portfolio.collectionview.view.CollectionView;
import com.briviza.services.portfolio.collectionview.view.EntityView;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.content.ScrollView2D;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared per object graph, so every view built here receives the same service
 * instances.
 */
@Singleton
public class ViewFactory
{
    /**
     * These fields are set by field injection after construction. On an instance that has not been
     * injected, methods that read them would hand null to views or fail on dereference.
     */
    @Inject ChromeCustomization    _chromeCustomization;
    @Inject EntitlementService     _entitlementService;
    @Inject AuthenticationModel    _authModel;
    @Inject ThreadUtils            _threadUtils;
    @Inject BackgroundExecutor     _executor;
    @Inject SettingsService        _settingsService;
    @Inject PinManager             _pinManager;
    @Inject CollectionEvents       _collectionEvents;
    @Inject PurchasingService      _purchasingService;
    @Inject DeviceUtils            _deviceUtils;

    @Inject
    public ViewFactory()
    {
    }

    /**
     * Inflating with a null root leaves the layout parameters of the layout's root unapplied. The
     * cast throws ClassCastException if the layout root is not a ScrollView2D.
     */
    public ScrollView2D createScrollView( Activity activity )
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        return (ScrollView2D)inflater.inflate( R.layout.view_scrollview2d, null );
    }

    /**
     * Passing the group as root attaches the inflated overlay to it directly, so nothing is
     * returned. The same holds for the video controls below.
     */
    public void inflateVideoOverlayView( Context context, ViewGroup viewGroup )
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.video_overlay, viewGroup );
    }

    public void inflateVideoControls( Context context, ViewGroup viewGroup )
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.video_controls, viewGroup );
    }

    /**
     * The returned group has no parent, and the root layout attributes from the XML are dropped
     * because no root is given.
     */
    public ViewGroup createFullscreenVideoView( Activity activity )
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        return (ViewGroup)inflater.inflate( R.layout.activity_fullscreen_video, null );
    }

    /**
     * Built in code rather than inflated, so no layout XML applies.
     */
    public ArticleView createArticleView( Activity activity )
    {
        return new ArticleView( activity );
    }

    /**
     * The browse container layout must have an EntityView at its root, or the cast fails.
     */
    public EntityView createBrowseView( Activity activity )
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        return (EntityView)inflater.inflate( R.layout.view_browse_view_container, null );
    }

    /**
     * Inflating against the parent without attaching gives the splash view layout parameters that
     * suit that parent, and leaves it to the caller to add the view.
     */
    public SplashScreenView createSplashScreenView( Activity activity, ViewGroup parent )
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        SplashScreenView splashScreenView = (SplashScreenView)inflater.inflate( R.layout.view_splash_screen,
                                                                                parent,
                                                                                false );

        // Called before the view is returned, so a caller always receives a splash view whose
        // postConstruct has already run.
        splashScreenView.postConstruct();

        return splashScreenView;
    }

    /**
     * The collection and content element are passed unchanged to the paywall view along with eight
     * of the injected services. The pin manager and collection events are not among them.
     */
    public PaywallView createPaywallView( Activity activity,
                                          ViewGroup parent,
                                          Collection collection,
                                          ContentElement contentElement )
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        PaywallView paywallView = (PaywallView)inflater.inflate( R.layout.view_paywall,
                                                                 parent,
                                                                 false );

        paywallView.postConstruct( collection, contentElement, _entitlementService, _authModel,
                                   _threadUtils, _executor, _settingsService, _purchasingService, _deviceUtils,
                                   _chromeCustomization );

        return paywallView;
    }

    /**
     * Inflated without being attached to the parent, then registered for update-pill styling
     * before the caller receives it.
     */
    public UpdatePill createUpdatePill( Activity activity, ViewGroup parent )
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        UpdatePill pill = (UpdatePill)inflater.inflate( R.layout.view_update_pill, parent, false );

        _chromeCustomization.registerViews( ChromeViewType.UPDATE_PILL_STYLE, pill );

        return pill;
    }

    /**
     * The pin button is styled with the navigation bar's style descriptor, taken from chrome
     * customization. It also receives the pin manager, thread utilities and collection events
     * through postConstruct.
     */
    public PinView createPinView( Activity activity, ViewGroup parent )
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        PinView pinView = (PinView)inflater.inflate( R.layout.view_pin_button, parent, false );

        ChromeStyleDescriptor chromeStyleDescriptor = _chromeCustomization.getStyleDescriptorFor( ChromeViewType.NAVIGATION_BAR_STYLE );

        pinView.postConstruct( _pinManager, _threadUtils, _collectionEvents, chromeStyleDescriptor );

        return pinView;
    }

    /**
     * Uses the parent's context for inflation, so the card takes that context's theme. The view is
     * returned without being attached.
     */
    public ImageCardView createImageCardView( ViewGroup parent )
    {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        return (ImageCardView)inflater.inflate( R.layout.image_card_view, parent, false );
    }

    /**
     * Constructed directly from the browse view rather than inflated.
     */
    public HtmlCardView createHtmlCardView( BrowseView browseView )
    {
        return new HtmlCardView( browseView );
    }

    /**
     * LayoutInflater.from gives the same inflater as the system-service lookup used elsewhere. The
     * result is a plain View and is not cast to any subclass.
     */
    public View createSpinningWheelCardView( ViewGroup parent )
    {
        return LayoutInflater.from( parent.getContext() ).inflate( R.layout.spinning_wheel, parent, false );
    }

    /**
     * Inflated with no root, so the layout parameters of the fragment layout's root are not
     * applied, and the caller must attach the view.
     */
    public CollectionView createCollectionFragmentLayout( Activity parentActivity )
    {
        LayoutInflater inflater = (LayoutInflater)parentActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        CollectionView collectionView = (CollectionView)inflater.inflate( R.layout.fragment_collection, null );

        return collectionView;
    }

    public CollectionDrawerLayout createCollectionDrawerLayout( Activity parentActivity )
    {
        LayoutInflater inflater = (LayoutInflater)parentActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        CollectionDrawerLayout collectionView = (CollectionDrawerLayout)inflater.inflate( R.layout.activity_collection, null );
        // The drawer layout receives its activity before it is returned, so a caller never gets
        // one without an activity.
        collectionView.setActivity( parentActivity );

        return collectionView;
    }


    /**
     * The tag serves as both the saved-state key and the fragment manager tag. For example, after
     * a restart with no fragment stored under the tag, getFragment yields null and a new fragment
     * is added, just as on first launch.
     */
    public CollectionFragment createCollectionFragment( FragmentActivity parentActivity, Bundle savedInstanceState, String tag )
    {
        CollectionFragment collectionFragment;

        // Reuse the fragment stored in the saved state, or add a new one
        if( savedInstanceState == null )
        {
            collectionFragment = addFragment( parentActivity, tag );
        }
        else
        {
            FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();

            // Looks up the fragment that the bundle recorded under the tag. The cast assumes that
            // whatever was stored there is a CollectionFragment.
            collectionFragment = (CollectionFragment) fragmentManager.getFragment( savedInstanceState, tag );

            if( collectionFragment == null )
            {
                collectionFragment = addFragment( parentActivity, tag );
            }
        }

        return collectionFragment;
    }

    private CollectionFragment addFragment( FragmentActivity parentActivity, String tag )
    {
        FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        CollectionFragment collectionFragment = new CollectionFragment();
        // The activity's current layout must contain the collection_container view, or the
        // fragment manager fails when it runs the transaction.
        fragmentTransaction.add( R.id.collection_container, collectionFragment, tag );
        // commit only schedules the transaction, so the returned fragment is not yet attached and
        // has no view when this method returns. Calling it after the activity has saved its state
        // throws IllegalStateException.
        fragmentTransaction.commit();
        return collectionFragment;
    }
}
