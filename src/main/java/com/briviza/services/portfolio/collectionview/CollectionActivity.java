/*
 * Hosts the collection browsing screen: a drawer layout with a toolbar, a HUD controller, a left
 * drawer menu, and a CollectionFragment. As the user navigates inside the activity, the fragment
 * is replaced through the support fragment back stack. The constructor injects services from the
 * application graph. onCreate builds the views unless the activity finishes early or starts in the
 * wrong orientation. Navigation requests come from intents, drawer items, option items, key
 * presses and back presses. A navTo URI waits in the static _navToUri until a CollectionContext
 * exists and the activity is not stopped, and then goes to that context's NavigationController.
 * Orientation and multi-window size changes are measured against the values captured at creation
 * and answered with recreate(), which _shouldRecreate and _calledRecreate gate.
 */
package com.briviza.services.portfolio.collectionview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.analytics.SearchEvents;
import com.briviza.services.portfolio.analytics.metrics.ReferralMetrics;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.auth.NativeAuthenticationFragment;
import com.briviza.services.portfolio.auth.WebViewAuthenticationFragment;
import com.briviza.services.portfolio.browseview.view.ImageCardView;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.collectionview.controller.CollectionScrollPositionManager;
import com.briviza.services.portfolio.collectionview.controller.CollectionViewUtils;
import com.briviza.services.portfolio.collectionview.controller.HudViewController;
import com.briviza.services.portfolio.collectionview.controller.LoadAt;
import com.briviza.services.portfolio.collectionview.controller.NavigationController;
import com.briviza.services.portfolio.collectionview.controller.ViewControllerFactory;
import com.briviza.services.portfolio.collectionview.drawer.DrawerMenuItem;
import com.briviza.services.portfolio.collectionview.drawer.DrawerView;
import com.briviza.services.portfolio.collectionview.gesture.DpsGestureDetector;
import com.briviza.services.portfolio.collectionview.gesture.DpsGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.collectionview.paywall.PaywallDialogFragment;
import com.briviza.services.portfolio.collectionview.view.CollectionDrawerLayout;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.content.RendererFactory;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.image.BitmapFactory;
import com.briviza.services.portfolio.library.settings.SettingsActivity;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionScrollPosition;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.enums.Orientation;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.preflight.MasterAccount;
import com.briviza.services.portfolio.placeholder.TestActivity;
import com.briviza.services.portfolio.preflightview.PreflightModel;
import com.briviza.services.portfolio.preflightview.PreflightNavigator;
import com.briviza.services.portfolio.push.DpsGcmListenerService;
import com.briviza.services.portfolio.push.PushService;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.socialshare.SocialShareService;
import com.briviza.services.portfolio.transition.SimpleTransitionListener;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.GenerateCoverageReport;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.briviza.services.portfolio.utils.PerformanceLogger;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

/**
 * This is the main activity responsible for starting the Publication view or
 * the Preflight view.
 */
public class CollectionActivity extends DpsActivity implements SearchView.OnQueryTextListener {
    /**
     * Set only on the full onCreate path. It stays null when the activity finishes early or starts
     * in the wrong orientation.
     */
    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _drawerLayout = null;
    /**
     * Found in the layout by R.id.drawer_list_container. It receives each new collection context
     * and any saved drawer state.
     */
    protected DrawerView _drawerView = null;

    private Menu _menu;
    /**
     * Supplied by the fragment through setCollectionContext. While it is null, navTo handling and
     * searches are deferred or refused.
     */
    private CollectionContext _collectionContext;
    /**
     * The fragment currently shown under "fragment_tag". navigateTo replaces it with a new one,
     * and onBackPressed re-reads it from the fragment manager.
     */
    private CollectionFragment _fragment = null;

    /**
     * Created in onCreate after the support action bar is set. It stays null in the
     * wrong-orientation path.
     */
    private HudViewController _hudController;
    /**
     * Set by the onDown handler when that touch hid the HUD, so the single tap that follows does
     * not toggle the HUD straight back on.
     */
    private boolean _hudAlreadyHidden = false;
    /**
     * Set only before Lollipop, where an active action mode also follows scroll changes.
     */
    private boolean _isSupportActionModeActive = false;
    private boolean _isDrawerDisabled = false;
    private ActionMode _actionMode = null;
    /**
     * Three states: null until activityInWrongOrientationFromApp first asks
     * DeviceUtils.setOrientation. After that the cached answer is reused for the rest of this
     * instance.
     */
    private Boolean _activityInWrongOrientation = null;
    /**
     * Usable screen size captured in onCreate. The multi-window check compares live width and
     * height against it.
     */
    private Dimension _activityDimension = null;
    /**
     * Orientation captured in onCreate. activityInWrongOrientationFromDevice compares the live
     * orientation against it.
     */
    private Orientation _activityOrientation = null;
    /**
     * Latches true once shouldRecreate finds a mismatch, or when resetAndRecreateActivity forces
     * it. recreate() proceeds only while it is true.
     */
    private boolean _shouldRecreate = false;
    /**
     * Set on the first allowed recreate() and never reset, so each instance calls super.recreate()
     * at most once.
     */
    private boolean _calledRecreate = false;

    private View _preflightMyProjectsButton;
    private TextView _previewModeLabel;
    /**
     * Listens for the share chooser's callback. It is registered on the application context with
     * an action that ends in _socialShareReceiverId.
     */
    private BroadcastReceiver _socialShareReceiver;
    private String _socialShareReceiverId;

    /**
     * The last search query handled in onNewIntent. Submitting the same query again is ignored
     * until onQueryTextChange sees different text.
     */
    private String _lastSubmittedSearchQuery = null;

    /**
     * Static, so a pending navTo survives recreation and is visible to every instance. It is
     * cleared as soon as a NavigationController handles it.
     */
    private static Uri _navToUri = null; //preserve 'navTo' uri

    /**
     * Drawer state read from the saved bundle. It is applied once, when the DrawerView has a
     * collection context, and then set back to null.
     */
    private Parcelable _drawerSavedState = null;
    /**
     * The whole restore bundle. onSaveInstanceState hands it back unchanged if no fragment exists
     * at save time.
     */
    private Bundle _savedInstanceState = null;

    @Inject SocialShareService _socialShareService;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject DpsGestureListener _gestureListener;
    @Inject ViewFactory _viewFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;
    @Inject ReferralMetrics _referralMetrics;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject AuthenticationModel _authenticationModel;
    @Inject PreflightModel _preflightModel;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject NetworkUtils _networkUtils;
    @Inject PushService _pushService;
    @Inject SearchEvents _searchEvents;
    @Inject CollectionEvents _collectionEvents;
    @Inject ChromeCustomization _chromeCustomization;

    public CollectionActivity() {
        // Injection happens here rather than in onCreate, so the injected services exist for every
        // callback the framework makes afterwards. The application graph must already be built
        // when the framework instantiates this activity.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        DpsLog.d(DpsLogCategory.ACTIVITY, "CollectionActivity@%x init", hashCode());
    }

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // must be called before setContentView()
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        // The content-transition feature is requested before super.onCreate and before any content
        // is set, since window features cannot be requested after content has been added.
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being restored. "warmLaunch" is written by
        // onSaveInstanceState, so its presence sets the scroll manager's static IS_ROTATING flag.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("warmLaunch", false)) {
                CollectionScrollPositionManager.IS_ROTATING = true;
            }

            _savedInstanceState = savedInstanceState;
            _drawerSavedState = savedInstanceState.getParcelable("drawer_state");
        }

        // The styles are initialised before customizeChrome and shouldHideDrawer read them.
        _chromeCustomization.initStyles();
        customizeChrome();

        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        // When another activity is already the task root, two kinds of intent end this instance at
        // once: a launcher MAIN intent, and the "dps.action.finish" action that navigateTo(Uri)
        // sends while the activity is stopped.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            } else if ("dps.action.finish".equals(intentAction)) {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
                finish();
                return;
            }
        }

        // Captured once per instance. The orientation and multi-window checks compare current
        // values against these two fields.
        this._activityDimension = this._deviceUtils.getUsableScreenDimensions(this);
        this._activityOrientation = this._deviceUtils.getCurrentOrientation();

        // In the wrong orientation no views, HUD, drawer or share receiver are built. onStart's
        // shouldRecreate check then decides whether to recreate.
        if (activityInWrongOrientation()) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "Not creating activity due to being in the wrong orientation");
        } else {
            // Preflight builds check whether the current publication may be viewed, except for
            // launches that carry the server-preview extra tested by isPreviewFromPhoneGapServer.
            if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
                checkAndRevokePreflightAccess();
            }

            _gestureDetector.reset();

            // inflate our layout file
            this._drawerLayout = _viewFactory.createCollectionDrawerLayout(this);
            // The layout must be set before the toolbar and drawer views can be found by id below.
            setContentView(_drawerLayout);

            Toolbar toolbar = (Toolbar) _drawerLayout.findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Created after setSupportActionBar, so the controller is built against an activity
            // that already has its toolbar action bar.
            _hudController = _controllerFactory.createHudViewController(this);

            // set hardware volume controls to control media stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // tell our view controller about our layout
            _hudController.setCollectionDrawerLayout(_drawerLayout);

            // hook up our toggle
            _drawerToggle = new ActionBarDrawerToggle(
                    this,
                    _drawerLayout,
                    R.string.openDrawer,
                    R.string.closeDrawer) {

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // Any visible slide locks the HUD shown, and only a fully closed drawer
                    // unlocks it. For example, dragging the drawer 10% open gives slideOffset 0.1
                    // > 0 and locks the HUD; sliding back to 0 unlocks it.
                    if (slideOffset > 0) {
                        _hudController.lockShown();
                    } else {
                        _hudController.unlock();
                    }
                }

                // Locks again on full open, so the HUD stays shown even when no slide event came
                // first, as when onRestoreInstanceState calls this method directly.
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    _hudController.lockShown();

                    // Hide the keyboard when the drawer is opened.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Both checks are needed: the service may be missing, and no view may hold
                    // focus.
                    if (imm != null && getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }

                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    _hudController.unlock();
                }
            };

            _drawerLayout.setDrawerListener(_drawerToggle);

            // When chrome customization hides the drawer, the hamburger indicator is off from the
            // start, and updateDrawerToggle uses the Up arrow instead.
            _drawerToggle.setDrawerIndicatorEnabled(!_isDrawerDisabled);

            // A NAVTO action supplies the URI as the intent data. If CollectionViewUtils also
            // finds a navTo in the intent, that value overwrites it.
            if (getIntent() != null && "dps.action.NAVTO".equals(getIntent().getAction())) {
                _navToUri = getIntent().getData();
            }

            final String navTo = _collectionViewUtils.getNavToFromIntent(getIntent());
            if (navTo != null) {
                _navToUri = Uri.parse(navTo);
            }

            // The same tag is used by putFragment in onSaveInstanceState, by the replace in
            // navigateTo and by the lookup in onBackPressed.
            this._fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");

            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) created _fragment %x", hashCode(), (_fragment != null ? _fragment.hashCode() : 0));

            // Called after the toggle is attached as the drawer listener, so its indicator matches
            // the drawer's current state.
            _drawerToggle.syncState();

            // set up the drawer list view
            this._drawerView = (DrawerView) findViewById(R.id.drawer_list_container);
            if (_drawerView != null) {
                _drawerView.init();
                // When the context is still null here, setCollectionContext later passes it to the
                // drawer and applies the saved drawer state instead.
                if (_collectionContext != null) {
                    _drawerView.setCollectionContext(_collectionContext);
                    if (_drawerSavedState != null) {
                        _drawerView.setDrawerState(_drawerSavedState);
                        _drawerSavedState = null;
                    }
                }
            }

            // setup the preview label
            this._previewModeLabel = (TextView) findViewById(R.id.menu_preview_label);
            if (this._previewModeLabel != null) {
                // The preview label is visible only in preview mode outside preflight; every other
                // case hides it.
                if (_settingsService.isPreview() && !MainApplication.isPreflight()) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) this._previewModeLabel.getLayoutParams();
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);

                    this._previewModeLabel.setVisibility(View.VISIBLE);

                } else {
                    this._previewModeLabel.setVisibility(View.GONE);
                }
            }

            // setup the button for Preflight
            this._preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
            if (_preflightMyProjectsButton != null) {
                // The back-to-projects button clears the stored preflight orientation and
                // publication and then opens the project drawer. onBackPressed takes the same
                // steps at the back-stack root.
                if (MainApplication.isPreflight()) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _preflightMyProjectsButton.getLayoutParams();
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);

                    _preflightMyProjectsButton.setVisibility(View.VISIBLE);
                    _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _preferencesService.setString("PreflightOrientation", null);
                            _preferencesService.setString("PreflightPublication", null);

                            PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                        }
                    });

                } else {
                    _preflightMyProjectsButton.setVisibility(View.GONE);
                }
            }


            // setup receiver for social intent sharing
            _socialShareReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only broadcasts whose package equals this app's package name are counted.
                    // The chosen component and the current focus element go to the share
                    // analytics.
                    if (intent.getPackage().equals(MainApplication.getAppContext().getPackageName())) {
                        ComponentName componentName = (ComponentName) intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                        CollectionElement collectionElement = getCollectionElementInFocus();
                        _socialShareService.sendAnalytics(componentName, collectionElement);

                    }
                }
            };
            // A random id per instance keeps the filter's action unique. actionSocialShare passes
            // the same id to getShareIntent.
            _socialShareReceiverId = UUID.randomUUID().toString();
            // Registered on the application context, so onDestroy unregisters it there. The field
            // stays null when onCreate returned early.
            getApplicationContext().registerReceiver(_socialShareReceiver, new IntentFilter("social.analytics." + _socialShareReceiverId));

        }
    }

    /**
     * Customize all of the chrome attributes for the CollectionActivity
     * from the ChromeCustomization object.  This should be called during onCreate().
     */
    private void customizeChrome() {
        // When the ARTICLE style sets a background colour, that colour becomes the window
        // background.
        ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);
        if (baseStyleDescriptor != null && baseStyleDescriptor.backgroundColor != null) {
            ColorDrawable colorDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor);
            getWindow().setBackgroundDrawable(colorDrawable);
        }

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the status bar, and the status
        // bar colour is applied only from Lollipop on.
        ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
        if (statusBarStyleDescriptor != null && statusBarStyleDescriptor.backgroundColor != null) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
            }
        }
    }


    private boolean isPreviewFromPhoneGapServer() {
        Bundle bundle = getIntent().getExtras();
        // True only when the launch intent has extras containing that key. Such launches skip the
        // preflight permission checks and the preflight back handling.
        return (bundle != null && bundle.containsKey("phonegapServer"));
    }

    private void checkAndRevokePreflightAccess() {
        // Reads the name of the application's current publication, so MainApplication must already
        // hold a publication reference.
        String publicationId = MainApplication.getPublication().getCurrent().getName();
        if (!_preflightModel.isPublicationViewPermitted(publicationId)) {
            // The revoke prompt goes through runOnUiThread, because this check is also reached
            // from _accountListRefreshedHandler.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
                }
            });
        }
    }

    /**
     * Updates the appearance of the toggle button considering this
     * children element selection.
     */
    public void updateDrawerToggle(CollectionElement collectionElement) {
        // With the drawer disabled, the Up arrow shows only below the top level: a null element or
        // a top-level collection hides it. With the drawer enabled, the hamburger shows for
        // top-level elements and hides inside nested ones. For null during loading, it shows only
        // when the fragment back stack is empty. Nothing happens when the toggle was never built.
        if (_drawerToggle != null) {
            if (_isDrawerDisabled) {
                final ActionBar actionBar = this.getSupportActionBar();

                if (actionBar != null) {
                    if (collectionElement == null || collectionElement.isTopLevelCollection()) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    } else {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }

                }
            } else {

                if (collectionElement == null) {
                    // Hide the drawer toggle if we are in the load phase.
                    // but don't disable if we are just navigating within a collection.
                    _drawerToggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
                } else if (collectionElement.isTopLevelCollection()) {
                    _drawerToggle.setDrawerIndicatorEnabled(true);
                } else {
                    _drawerToggle.setDrawerIndicatorEnabled(false);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The next onCreate reads this flag to mark the restart as a warm one.
        outState.putBoolean("warmLaunch", true);

        // Save the fragment's state to the parent's outstate
        // This does automatically the fragment's onSaveInstanceState
        // and handle the persistence.
        if (_fragment != null) {
            getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);

            // A drawer state still pending from the last restore is saved as it is. Otherwise the
            // live state is read only while the drawer is open, so a closed drawer saves nothing
            // and reopens nothing.
            Parcelable drawerState = _drawerSavedState;
            if (drawerState == null &&
                    _drawerLayout != null &&
                    _drawerView != null &&
                    _drawerLayout.isDrawerOpen(Gravity.LEFT)) {

                DpsLog.v(DpsLogCategory.DRAWER, "onSaveInstanceState %x drawerIsOpen", hashCode());
                drawerState = _drawerView.getDrawerState();
            }

            if (drawerState != null) {
                outState.putParcelable("drawer_state", drawerState);
            }
        } else if (_savedInstanceState != null) {
            // The fragment has not been created yet, so put back what was given to us
            // so that the recreated fragment gets the state it had before.
            outState.putAll(_savedInstanceState);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reopen the drawer if it was open when the state was saved.
        if (_drawerSavedState != null && _drawerLayout != null && _drawerToggle != null) {
            // Reached when onCreate read a saved drawer state that no context has consumed yet.
            // Since that state is saved only while the drawer is open, the drawer is reopened and
            // the toggle is told directly so the HUD locks shown.
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x openDrawer", hashCode());
            _drawerLayout.openDrawer(Gravity.LEFT);
            _drawerToggle.onDrawerOpened(_drawerLayout.findViewById(R.id.drawer));
        } else {
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x NOT OPEN", hashCode());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // A pending recreation replaces all start-up work. Dual-orientation activities wait 1000
        // ms before recreate() and others wait 1 ms; both paths go through the UI-thread post in
        // recreateActivity.
        if (shouldRecreate()) {
            recreateActivity((isDualOrientation()) ? 1000L : 1L);
        } else {
            // The usage-tracking prompt is shown when the tracker requires opt-in; otherwise the
            // privacy status is set with null.
            if (_analyticsTracker.isOptInDialogRequired()) {
                _analyticsTracker.showEnableUsageTrackerPrompt(this);
            } else {
                _analyticsTracker.setPrivacyStatus(null);
            }

            // Force the Push Opt In value to be refreshed since the device's configuration may have changed.
            _pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

            // The gesture listener is rooted at the window's decor view on every start.
            _gestureListener.setRoot(getWindow().getDecorView());

            // The tap handler is installed only for DEFAULT HUD visibility, the same condition
            // toggleHud checks.
            if (_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT) {
                _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Touch-down hides a visible HUD and records that it did. It returns true
                        // only when it hid the HUD.
                        boolean consumed = false;
                        _hudAlreadyHidden = false;

                        if (_hudController != null && _hudController.isVisible()) {
                            _hudController.hide();
                            _hudAlreadyHidden = true;
                            consumed = true;
                        }

                        return consumed;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // Hide the keyboard if it is open
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null && getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            getCurrentFocus().clearFocus();
                        }

                        // If HudVisibility was DEFAULT, toggle the Hud when the screen is tapped
                        boolean consumed = false;
                        // Toggles only when onDown did not just hide the HUD. For example, with
                        // the HUD visible, onDown hides it and sets the flag, so the confirmed tap
                        // does nothing and the HUD stays hidden. With the HUD hidden, the tap
                        // toggles it on.
                        if (_hudController != null && !_hudAlreadyHidden) {
                            toggleHud();
                            consumed = true;
                        }

                        return consumed;
                    }
                });
            }

            if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
                // Subscribed here and removed in onStop, so access is rechecked on account
                // refreshes only while the activity is started.
                _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Access is checked again on every resume in preflight, not only at creation.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            checkAndRevokePreflightAccess();
        }

        // Execute a deferred navTo
		if (_navToUri != null && _collectionContext != null) {
			// Runs a navTo that was stored while there was no context or the activity was stopped.
			// Clearing the static field makes sure it runs once.
			_collectionContext.getNavigationController().handleNavToUri(_navToUri);
			_navToUri = null;
		}

        if (_hudController != null) {
            _hudController.resetState();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (MainApplication.isPreflight()) {
            // Removal is unconditional in preflight, so it also covers the server-preview case,
            // where nothing was added.
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
        }
    }

    /**
     * Called when the user clicks on a drawer menu item
     */
    public void onDrawerItemSelected(DrawerMenuItem item) {
        // Every handled type ends by closing the drawer. Unknown types return before that and
        // leave the drawer open.
        switch (item.type) {
            case TEST_ACTIVITY:
                final Intent intent = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                startActivity(intent);

                break;
            case COLLECTION_ELEMENT:
                // item.extra must hold a CollectionElement, or the cast throws ClassCastException.
                // The navigation is posted 155 ms later on the UI thread.
                @SuppressWarnings("unchecked") final CollectionElement navTo = (CollectionElement)item.extra;

                // Add a delay for closing the drawer to make the transition look more fluid.
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateToTlcElement(navTo);
                    }
                }, 155L, false);

                break;
            case SETTINGS:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);

                break;
            case SIGN_IN:
                // Sign in to the server
                if (_authenticationModel.isSignedIn()) {
                    // already signed in, sign out
                    _authenticationModel.signOut();

                } else { // Sign in
                    // Web-view sign-in needs a network connection and shows an alert when offline.
                    // Native sign-in opens its dialog without that check. When the user is already
                    // signed in, this item signs out instead.
                    if (_authenticationModel.isAuthenticationUsingWebView()) {
                        if (_networkUtils.isOnline()) {
                            WebViewAuthenticationFragment.showAuthenticationDialog(this);

                        } else {
                            new AlertDialog.Builder(this)
                                .setMessage(R.string.authenticationNoNetwork)
                                .setPositiveButton(R.string.alert_ok, null)
                                .create().show();
                        }

                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(this);
                    }
                }

                break;
            default:
                return;
        }

        _drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Can be overloaded whenever we intercept touch events in the whole view
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that no child view consumed go to the injected gesture detector, and its result
        // is returned as it is.
        return _gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release cached resources when the activity is finishing.
        if (isFinishing()) {
            _rendererFactory.logResourceInformation();
            _bitmapFactory.releaseResources();
        }

        // Unhook our view controllers
        if (_hudController != null) {
            // The HUD controller and the drawer adapter are shut down on every destroy,
            // recreations included.
            _hudController.onDestroy();
        }

        if (_socialShareReceiver != null) {
            getApplicationContext().unregisterReceiver(_socialShareReceiver);
        }

        if (_drawerView != null) {
            _drawerView.getDrawerAdapter().onDestroy();
        }

        // Dismissed on every destroy, so the usage prompt does not outlive the activity window.
        _analyticsTracker.dismissEnableUsageTrackerPrompt();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreateOptionsMenu()",
                getClass().getSimpleName(), hashCode());

        // In the wrong orientation the menu is not inflated and false is returned. This also
        // avoids _hudController, which was never created in that case.
        if (!activityInWrongOrientation()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.activity_article, menu);
            _menu = menu;

            // Tell our view controller about our option menu
            _hudController.setActionBarMenu(menu);

            // Performance builds add six debug items with ids 1 to 6 in group Menu.FIRST.
            // onOptionsItemSelected maps these ids to the PerformanceLogger and coverage calls.
            if (MainApplication.isPerformance()) {
                menu.add(Menu.FIRST, 1, Menu.NONE, "Enable Performance Log");
                menu.add(Menu.FIRST, 2, 1, "Disable Performance Log");
                menu.add(Menu.FIRST, 3, 2, "Write Performance Log");
                menu.add(Menu.FIRST, 4, 3, "Delete Performance Log");
                menu.add(Menu.FIRST, 5, 4, "Write Network Log");
                menu.add(Menu.FIRST, 6, 5, "Write Code Coverage Data");
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If CollectionFragment didn't handle the selected item, handle it here.
        if (_fragment != null && _fragment.onOptionsItemSelected(item)) {
            // Nothing to do, the fragment consumed the selection event.
            return true;
        }

        // The drawer toggle consumes the home press while its hamburger indicator is enabled. Only
        // otherwise does android.R.id.home reach the Up handling below.
        if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle item selection
        final int itemId = item.getItemId();
        // Up is recorded as an UP referral first. At the back-stack root it opens the first
        // viewable element of the drawer collection; deeper in the stack it acts as back.
        if (itemId == android.R.id.home) {
            final CollectionContext ctxt = _fragment.getCollectionContext();

            if (ctxt != null) {
                _referralMetrics.setMetrics(ctxt.getCollectionElementInFocus(), ReferralMetrics.GestureType.UP);
            }

            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (ctxt != null) {
                    final Collection collection = _collectionContext.getDrawerCollection();
                    if (!collection.isShell()) {
                        final ISignalingPagedChunk elements = collection.getLeadingChunk();
                        if (elements != null) {
                            // Copied into a list before index 0 is read. Nothing happens for a
                            // shell collection, a missing leading chunk or an empty chunk.
                            final ArrayList<CollectionElement> viewableElements = new ArrayList<>(elements.getViewableElements());
                            if (!viewableElements.isEmpty()) {
                                final CollectionElement topElement = viewableElements.get(0);
                                navigateToTlcElement(topElement);
                            }
                        }
                    }
                }
            } else {
                onBackPressed();
            }
        } else if (itemId == R.id.social_share_button) {
            actionSocialShare();
        } else if (itemId == R.id.refresh_button) {
            refreshCollection();
        } else if (itemId == 1) {
            PerformanceLogger.isPerformanceLogEnabled = true;
        } else if (itemId == 2) {
            PerformanceLogger.isPerformanceLogEnabled = false;
        } else if (itemId == 3) {
            PerformanceLogger.writePerformanceMetricToFile();
        } else if (itemId == 4) {
            PerformanceLogger.deletePerformanceMetricFile();
        } else if (itemId == 5) {
            PerformanceLogger.writeNetworkLog();
        } else if (itemId == 6) {
            GenerateCoverageReport.write();
        } else {
            // Unrecognised ids go to the superclass; every branch above returns true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Starts an sharing intent
     * */
    public void actionSocialShare() {
        // Sharing needs a focus element, a publication with social sharing enabled, and focused
        // content that is an Article. Anything else returns without starting the chooser.
        CollectionElement collectionElement = getCollectionElementInFocus();
        UnversionedReference<Publication> publicationRef = (_collectionContext != null) ? _collectionContext.getPublication() : null;
        if (collectionElement == null || publicationRef == null) {
            return;
        }

        Publication publication = publicationRef.getCurrent();
        ContentElement contentElement = collectionElement.getContentElement();

        if (publication == null || !publication.isSocialSharingEnabled() || !(contentElement instanceof Article)) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "Social sharing only available for articles");
            return;
        }

        // The share intent carries _socialShareReceiverId, matching the filter of this activity's
        // share receiver.
        startActivity(_socialShareService.getShareIntent(getApplicationContext(), collectionElement, _socialShareReceiverId));
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - onQueryTextChange(): %s", getClass().getSimpleName(), hashCode(), newText);
        // If text is modified (or nulled) from the last submit query, clear the last submit so that we don't
        // think it is still the same query and we can attempt to search again.
        if (newText == null || !newText.equals(_lastSubmittedSearchQuery)) {
            // For example, after submitting "cats", typing "cat" differs from it, so the stored
            // query is cleared and submitting "cats" again is searched instead of ignored.
            _lastSubmittedSearchQuery = null;
        }

        // Returning false leaves the SearchView's own handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - onQueryTextSubmit(): %s", getClass().getSimpleName(), hashCode(), query);

        // Returning false lets the SearchView carry on with its default submit handling. This
        // activity handles searches that arrive as ACTION_SEARCH intents in onNewIntent.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onNewIntent()", getClass().getSimpleName(), hashCode());
        // A navTo in the new intent replaces any pending one. The navTo branch of onResume, which
        // runs after onNewIntent, picks it up.
        final String navTo = _collectionViewUtils.getNavToFromIntent(intent);
        if (navTo != null) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "onNewIntent() navTo: %s", navTo);
            _navToUri = Uri.parse(navTo);
        }

        // Searches are handled only when the current publication enables search. A null context, a
        // null query or a repeat of the last query is logged and ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) &&
                MainApplication.getPublication().getCurrent().isSearchEnabled()) {

            final String query = intent.getStringExtra(SearchManager.QUERY);
            DpsLog.d(DpsLogCategory.ACTIVITY, "onNewIntent() %s: %s", Intent.ACTION_SEARCH, query);

            if (_collectionContext == null) {
                DpsLog.e(DpsLogCategory.ACTIVITY, "CollectionContext was null when handling a search.");

            } else if (query == null) {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Search query was null");

            } else if (query.equals(_lastSubmittedSearchQuery)) {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Search query did not change from the previous submission. Ignoring search.");

            } else {
                _lastSubmittedSearchQuery = query;
                // The next collection view event is skipped, and the term is tracked against the
                // current element, before the results load.
                _collectionEvents.ignoreNextView();
                _searchEvents.setSearchTerm(query);
                _searchEvents.trackSearchExecution(_collectionContext.getCollectionElement());

                final LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);

                // Search results open in this activity as a new back-stack entry; the task is not
                // flushed.
                navigateTo(loadAt, null, false);
            }

        } else if (MainApplication.isPreflight() && intent.hasExtra("PreflightPublication")) {
            // The activity is restarted only when the target project differs from the one shown.
            // For example, target "B" with current "A" restarts; target "A" with "A" keeps the
            // state. Objects.equals treats two nulls as equal, so a null target with no known
            // current project does nothing, while a non-null target with no context restarts.
            final String targetProjectId = intent.getExtras().getString("PreflightPublication");
            String currentProjectId = null;

            if (targetProjectId != null && _collectionContext != null) {
                final UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();

                if (publicationRef != null) {
                    final Publication publication = publicationRef.getCurrent();

                    if (publication != null) {
                        currentProjectId = publication.getName();
                    }
                }
            }

            if (!Objects.equals(currentProjectId, targetProjectId)) {
                resetAndRecreateActivity();
            }

        } else if (intent.hasExtra(DpsGcmListenerService.INTENT_SOURCE) &&
                intent.getStringExtra(DpsGcmListenerService.INTENT_SOURCE).equals(DpsGcmListenerService.PUSH)) {

            /*
             * Android lifecyle: onStart, onResume, onNewIntent
             *
             * Set the intent so when getIntent() is called in onResume, we will get the
             * most recent intent.
             */
            setIntent(intent);
        } else {
            // Any other intent leads to navigation only when it describes sideloaded content.
            final LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            if (loadAt != null && loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING) {
                navigateTo(loadAt, null, false);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (shouldRecreate()) {
            // Recreation is confirmed by rechecking the orientation and the multi-window size. A
            // resumed activity recreates at once, otherwise 1 ms later. When neither check holds,
            // the latched flag is cleared so a later change is judged again.
            if (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow()) {
                if (isActivityResumed()) {
                    DpsLog.d(DpsLogCategory.ACTIVITY, "[%x] Activity has resumed. Recreating activity immediately.", hashCode());
                    recreateActivity(0L);
                } else {
                    DpsLog.w(DpsLogCategory.ACTIVITY, "[%x] Activity has not resumed. Recreating activity with a delay.", hashCode());
                    recreateActivity(1L);
                }

                return;
            } else {
                _shouldRecreate = false;
            }
        }

        // Pass any configuration change to the drawer toggle
        if (_drawerToggle != null) {
            // The toggle is told about the configuration change only when the activity kept its
            // instance.
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @SuppressWarnings("deprecation")
    public boolean shouldRecreate() {
        // Once true, the flag is not re-evaluated here, and only onConfigurationChanged clears it.
        // Recreation needs the activity not stopped, the screen interactive, and either a wrong
        // orientation or a changed multi-window size.
        if (!_shouldRecreate) {
            boolean isScreenOn;
            PowerManager powerManager = ((PowerManager)getSystemService(POWER_SERVICE));

            // isInteractive is used from API 20 on, and the deprecated isScreenOn on older
            // releases.
            if (Build.VERSION.SDK_INT >= 20) {
                isScreenOn = powerManager.isInteractive();
            } else {
                isScreenOn = powerManager.isScreenOn();
            }
            //Note: Do not recreate activity if the screen is off.
            this._shouldRecreate = !isActivityStopped() &&  isScreenOn && (activityInWrongOrientation() ||
                isActivityDimensionChangedInMultiWindow());
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - shouldRecreate=%s", getClass().getSimpleName(), hashCode(), _shouldRecreate);
        return _shouldRecreate;
    }

    private boolean isActivityDimensionChangedInMultiWindow() {
        boolean changed = false;

        // Only multi-window mode on API 24 and later is checked. Width and height are compared one
        // by one, so a size captured as 1080×1200 and now 1080×900 gives true.
        if ((Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode())) {
            final Dimension currentDimension = _deviceUtils.getUsableScreenDimensions(this);
            DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:%s", !_activityDimension.equals(currentDimension));

            if (_activityDimension.width != currentDimension.width
                    || _activityDimension.height != currentDimension.height) {
                changed = true;
            }

        } else {
            DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:false");
        }

        return changed;
    }

    private boolean activityInWrongOrientation() {
        // True when either the app-level orientation check or the device-level one reports a
        // mismatch.
        return activityInWrongOrientationFromApp() || activityInWrongOrientationFromDevice();
    }

    private boolean activityInWrongOrientationFromApp() {
        // DeviceUtils.setOrientation is called only once per instance and its answer is cached. In
        // multi-window mode on API 24 and later, a true answer is turned into false.
        if (_activityInWrongOrientation == null) {
            _activityInWrongOrientation = _deviceUtils.setOrientation(this);

            if (Build.VERSION.SDK_INT >= 24 && this._activityInWrongOrientation) {
                this._activityInWrongOrientation = !isInMultiWindowMode();
            }
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from app:%s", _activityInWrongOrientation);
        return _activityInWrongOrientation;
    }

    private boolean activityInWrongOrientationFromDevice() {
        boolean activityInWrongOrientation = false;

        // Applies only when the activity follows the user's rotation (SCREEN_ORIENTATION_USER) or
        // is in multi-window mode. Then any difference from the orientation captured in onCreate
        // counts as wrong. Other activities always get false here.
        if (isDualOrientation() || (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode())) {
            if (this._activityOrientation != _deviceUtils.getCurrentOrientation()) {
                activityInWrongOrientation = true;
            } else {
                activityInWrongOrientation = false;
            }
        }

        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from device:%s", activityInWrongOrientation);
        return activityInWrongOrientation;
    }


    private boolean isDualOrientation() {
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    private void recreateActivity(final long delayMillis) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - recreateActivity()", getClass().getSimpleName(), hashCode());
        // The drawer's layout is suppressed before the recreation starts.
        if (_drawerView != null) {
            _drawerView.setSuppressLayout(true);
        }

        // A delay of 0 recreates synchronously, and any other delay posts to the UI thread. Either
        // way the overridden recreate() still requires _shouldRecreate.
        if (delayMillis == 0) {
            recreate();
        } else {
            // Recreate the activity later on the UI thread.
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            }, delayMillis, false);
        }
    }

    private void resetAndRecreateActivity() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - resetAndRecreateActivity()", getClass().getSimpleName(), hashCode());
        // Recreate the activity on the next event loop.
        _threadUtils.postOnUiThread(new Runnable() {
            // Posted 1 ms later. All fragments are removed in one transaction, the _fragment
            // reference is dropped, and _shouldRecreate is forced so the gated recreate() goes
            // ahead.
            @Override
            public void run() {
                // Remove all the fragments before the activity is recreated.
                FragmentManager fragmentManager = getSupportFragmentManager();

                // Both the list and its entries are checked for null before the removals are
                // committed.
                List<Fragment> fragments = fragmentManager.getFragments();
                if (fragments != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    for (Fragment fragment:fragments) {
                        if (fragment != null) {
                            transaction.remove(fragment);
                        }
                    }
                    transaction.commit();
                }


                // With _fragment null, onSaveInstanceState saves only the bundle kept from
                // onCreate, not the removed fragment.
                _fragment = null;

                _shouldRecreate = true;
                recreate();

            }
        }, 1L, false);
    }

    @Override
    public void recreate() {
        // Ignored unless a recreation is pending, and only the first call per instance reaches
        // super.recreate(). For example, if onConfigurationChanged and a delayed post both fire,
        // the activity still recreates once.
        if (!_calledRecreate && _shouldRecreate) {
            _calledRecreate = true;

            DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - CALLING RECREATE", getClass().getSimpleName(), hashCode());
            super.recreate();
        }
    }

    @Override
    public void onBackPressed() {

        // Performance Profile logging
        if (MainApplication.isPerformance()) {
            // The start and end stamps enclose the whole back handling in performance builds.
            PerformanceLogger.startTimeStamp("backButton", "back button pressed");
        }

        // Make the transition view visible again.
        if (_fragment != null && _fragment.getTransitionView() != null) {
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }

        if (_drawerLayout != null) {
            _drawerLayout.closeDrawers();
        }

        // At the back-stack root of a preflight session (but not a server preview), back clears
        // the stored preflight choices and returns to the project drawer instead of leaving.
        if (MainApplication.isPreflight() &&
                !isPreviewFromPhoneGapServer() && getSupportFragmentManager().getBackStackEntryCount() == 0) {

            _preferencesService.setString("PreflightOrientation", null);
            _preferencesService.setString("PreflightPublication", null);

            PreflightNavigator.goToDrawerActivity(this);
        } else {
            super.onBackPressed();

            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) has _fragment %x", hashCode(), (_fragment != null ? _fragment.hashCode() : 0));

            // After the pop, the fragment now under "fragment_tag" becomes _fragment. Its context
            // is re-applied so the drawer, the toggle and any pending navTo follow the restored
            // level.
            _fragment = (CollectionFragment)getSupportFragmentManager().findFragmentByTag("fragment_tag");

            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) update _fragment to %x", hashCode(), (_fragment != null ? _fragment.hashCode() : 0));

            if (_fragment != null && _fragment.getCollectionContext() != null) {
                setCollectionContext(_fragment.getCollectionContext());
            }
        }

        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("backButton", "back button pressed");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final CollectionContext ctxt = (_fragment != null) ? _fragment.getCollectionContext() : null;
            if (ctxt != null) {
                // A BACK referral is recorded before the navigation controller gets its chance.
                _referralMetrics.setMetrics(ctxt.getCollectionElementInFocus(), ReferralMetrics.GestureType.BACK);
                // Give navigation controller first chance to process the back key.
                // If processed, block the event.
                final NavigationController navController = ctxt.getNavigationController();
                // A true result swallows the key, so the default back handling in super.onKeyDown
                // never runs.
                if (navController != null && navController.handleBackNavigation()) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Only the first activity launch in the process fills the accessibility event normally and
        // clears the flag. Afterwards true is returned without filling the event.
        if (MainApplication.getIsFirstActivityLaunch()) {
            MainApplication.setIsFirstActivityLaunch(false);
            return super.dispatchPopulateAccessibilityEvent(event);
        }

        return true;
    }

    /**
     * Refresh the collection, if the element in focus's content is a collection
     * */
    private void refreshCollection() {
        // Only focused elements whose content is a Collection are refreshed. On the background
        // executor, shells are skipped, and otherwise the element's unversioned reference checks
        // for an update.
        final CollectionElement element = getCollectionElementInFocus();
        if (element != null && element.getContentElement() instanceof Collection) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!element.getContentElement().isShell()) {
                        element.getUnversionedReference().checkForUpdate();
                    }
                }
            });
        }
    }

    /**
     * Returns the current collection element
     */
    private CollectionElement getCollectionElementInFocus() {
        // Reads the focus element from the fragment's scroll position manager, and returns null
        // while the fragment has no context.
        return (_fragment.getCollectionContext() != null) ? _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition().getFocusElement() : null;
    }


    /**
     * Returns the HUD view controller
     *
     * @return object of Type {@link HudViewController}
     */
    public HudViewController getHudViewController() {
        return _hudController;
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        // Called for each new context. The drawer receives it, and a pending saved drawer state is
        // applied once.
        _collectionContext = collectionContext;

        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity@%x setCollectionContext", hashCode());

        if (_drawerView != null) {
            _drawerView.setCollectionContext(collectionContext);
            if (_drawerSavedState != null) {
                _drawerView.setDrawerState(_drawerSavedState);
                _drawerSavedState = null;
            }
        }

        // The context must not be null, since its element is read here without a check.
        updateDrawerToggle(collectionContext.getCollectionElement());

		if (_navToUri != null && !isActivityStopped()) {
			// A stored navTo runs now unless the activity is stopped; otherwise onResume runs it
			// later.
			_collectionContext.getNavigationController().handleNavToUri(_navToUri);
			_navToUri = null;
		}

    }

    /**
     * Navigate to the CollectionElement described by the specified navTo URI.
     * If the activity is stopped or has no collection context yet, the
     * navigation is deferred.
     */
    public void navigateTo(Uri navToUri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: %s", navToUri);

        // Runs the navTo at once when the activity is started and has a context. Otherwise the URI
        // is stored for onResume or setCollectionContext.
        if (!isActivityStopped() && _collectionContext != null) {
            _collectionContext.getNavigationController().handleNavToUri(navToUri);
        } else {
            _navToUri = navToUri;
        }

        // A stopped activity also starts a new-task intent with "dps.action.finish". The onCreate
        // of that new instance finishes it when it is not the task root.
        if (isActivityStopped()) {
            Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
            intent.setAction("dps.action.finish");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);
        }

        // Any paywall dialog is dismissed on every call, whichever branch ran.
        PaywallDialogFragment.dismissDialog(this);

    }


    /**
     * Transition to/from a collection.
     *
     * @param loadAt describes the collection to load.
     * @param sharedElement the view to map as the shared element to animate target view.
     */
    public void navigateTo(final LoadAt loadAt, final View sharedElement) {
        // Keeps the back stack.
        navigateTo(loadAt, sharedElement, false);
    }

    /**
     * Transition to/from a collection.
     *
     * @param loadAt describes the collection to load.
     * @param sharedElement the view to map as the shared element to animate target view.
     * @param flushBackStack true if the back stack should be cleared. False if not.
     */
    @SuppressLint("NewApi")
    public void navigateTo(final LoadAt loadAt, final View sharedElement, final boolean flushBackStack) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
                "CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b", loadAt, flushBackStack);

        // Replaces the whole task with a fresh CollectionActivity carrying load_at.
        // overridePendingTransition(0,0) suppresses the switch animation as well.
        if (flushBackStack) { // Clear the back stack and launch CollectionActivity with the correct load id.
            Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0,0);

        } else if (_fragment != null && !_fragment.isResumed()) {
            // Wait for the fragment to resume before navigating.
            _fragment.getResumedSignal().addOnce(new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void data) {
                    // addOnce fires the handler a single time. The call is retried on the UI
                    // thread with the same arguments once the fragment resumes.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            navigateTo(loadAt, sharedElement, flushBackStack);
                        }
                    });
                }
            });

        } else { // Transition (same activity) to requested collection id.
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            final TransitionInflater inflator = TransitionInflater.from(this);

            // Sets up a simple transition animation for the current fragment.
            Transition fragmentMoveTransition = null;
            // The move transition inflated here is reused below as the new fragment's
            // shared-element enter transition. It stays null when there was no previous fragment
            // or the device is older than Lollipop.
            if (_fragment != null && inflator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Sets current fragment to animate with a move transition as it exits the view.
                fragmentMoveTransition = inflator.inflateTransition(android.R.transition.move);

                // Sets some transition-specific properties i.e., do not override the shared element animation defined for the target
                Fade fade = new Fade();
                // For example, with a 300 ms move, the old fragment starts fading 300 ms after the
                // exit begins.
                fade.setStartDelay(fragmentMoveTransition.getDuration()); // Keeps the sharedElement animation in focus.
                _fragment.setExitTransition(fade);

                // Also have the fragment animate when returning to the previous fragment.
                Fade fadeIn = new Fade();
                _fragment.setReenterTransition(fadeIn);

            }

            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) addToBackStack _fragment %x", hashCode(), (_fragment != null ? _fragment.hashCode() : 0));
            // From here the field points at the new fragment. The old one stays reachable only
            // through the back stack.
            _fragment = new CollectionFragment();

            if (inflator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With a shared element, the card's transition view is shown first. The new
                // fragment enters with the move transition and returns with a fresh move, whose
                // end hides the card's transition view again.
                if (sharedElement != null) {
                    if (sharedElement instanceof ImageCardView) {
                        ((ImageCardView) sharedElement).showTransitionView();
                    }

                    // Setup a fragment transition for the target view.
                    _fragment.setSharedElementEnterTransition(fragmentMoveTransition);

                    // A separate move instance is inflated for the return, so its listener is
                    // independent of the enter transition.
                    Transition returnMoveTransition = inflator.inflateTransition(android.R.transition.move);
                    _fragment.setSharedElementReturnTransition(returnMoveTransition);

                    returnMoveTransition.addListener(new SimpleTransitionListener() {
                        @Override
                        public void onTransitionEnd(Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageCardView) sharedElement).hideTransitionView();
                                }
                            });
                        }
                    });
                }

                // Skipped when no previous fragment existed, since the move was never inflated.
                if (fragmentMoveTransition != null) {
                    fragmentMoveTransition.addListener(new SimpleTransitionListener() {
                        @Override
                        public void onTransitionEnd(Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads _fragment when the transition ends, so it reaches
                                    // whatever fragment the field holds at that moment.
                                    _fragment.hideTransitionView();
                                }
                            });
                        }
                    });
                }

            }

            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Navigating to LoadAt: %s", loadAt);

            // A null loadAt leaves the new fragment without arguments.
            if (loadAt != null) {
                Bundle arguments = new Bundle();
                arguments.putSerializable("load_at", loadAt);
                _fragment.setArguments(arguments);
            }

            // The shared element is matched on both sides by the transition view's transition
            // name.
            if (sharedElement != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View transitionView = ((ImageCardView)sharedElement).getTransitionView();
                _fragment.setTransitionName(transitionView.getTransitionName());
                transaction.addSharedElement(transitionView, transitionView.getTransitionName());
            }

            // Each in-activity navigation adds exactly one back-stack entry. onBackPressed pops it
            // and re-reads the tag.
            transaction.addToBackStack(null);
            transaction.replace(R.id.collection_container, _fragment, "fragment_tag");

            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) switch to _fragment %x", hashCode(), _fragment.hashCode());

            transaction.commit();
        }

    }

    /**
     * Simply navigates to the top-level collection element corresponding
     * to the given element in the DrawerList.
     *
     * @param element the top level collection element.
     */
    private void navigateToTlcElement(CollectionElement element) {
        // The current context decides whether the move stays inside the drawer's collection.
        final CollectionContext collectionContext = _fragment.getCollectionContext();

        // We're navigating to a top-level collection
        if (collectionContext != null && collectionContext.getCollection().equals(collectionContext.getDrawerCollection())) {
            // We're currently browsing within a top-level collection so navigate within.

            final NavigationController navController = collectionContext.getNavigationController();
            // Inside the drawer's own collection, the controller moves directly and then clears
            // its back stack. It animates only when the publication's top-level collection enables
            // horizontal navigation.
            final boolean animate = ((Collection)MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
            navController.navTo(element, animate);
            navController.clearBackStack();

        } else { // Navigating to new Collection context, which is only top-level collection available.
            // Otherwise the top-level element's scroll position is set to the chosen element's
            // name and persisted in the background. A flushed navigateTo then restarts the task
            // with a LoadAt for the top-level content.
            final CollectionElement topLevelCollectionElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
            topLevelCollectionElement.setScrollPosition(
                    new CollectionScrollPosition(element.getContentElement().getName()),
                    new NavigationController.ScrollDescriptor(this, false), false);

            topLevelCollectionElement.backgroundPersist();

            final LoadAt loadAt = new LoadAt(
                    LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
                    topLevelCollectionElement.getId(),
                    collectionContext);

            navigateTo(loadAt, null, true);
        }

    }

    /**
     * Invokes backward navigation from CollectionFragment#onOptionsItemSelected()
     */
    public void navigateToParent() {
        // Posts a NavToParentRunnable that captures the current element. It keeps popping one
        // level per post until the shown element changes or the back stack is empty.
        _threadUtils.postOnUiThread(
                new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()), 0L, false);

    }

    /**
     * Toggles the head-up display, only when the HUD visibility is DEFAULT.
     */
    public void toggleHud() {
        // With any visibility other than DEFAULT, the request is only logged.
        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT) {
            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION,
                    "User can only toggle HUD when HudVisibility is DEFAULT. Currently %s",
                    _chromeCustomization.getHudVisibility());
            return;
        }

        if (this._hudController != null) {
            this._hudController.toggle();
        }

    }

    public CollectionFragment getFocusCollectionFragment() {
        return _fragment;
    }

    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (_fragment != null) {
                // Register for scroll changes
                final CollectionContext collectionContext = _fragment.getCollectionContext();

                // Before Lollipop, scroll position changes are watched so that a change of focus
                // ends the action mode. On every version the HUD stays locked shown while a mode
                // is active.
                if (collectionContext != null) {
                    collectionContext.getScrollPositionManager().getPositionChangedSignal()
                            .add(_collectionScrollPositionChangeHandler);
                }

                _actionMode = mode;
                _isSupportActionModeActive = true;
            }
        }

        _hudController.lockShown();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (_fragment != null) {
                // UN-Register for scroll changes
                final CollectionContext collectionContext = _fragment.getCollectionContext();

                // Removes the same handler added when the mode started; the HUD is unlocked on
                // every version.
                if (collectionContext != null) {
                    collectionContext.getScrollPositionManager().getPositionChangedSignal()
                            .remove(_collectionScrollPositionChangeHandler);
                }

                _isSupportActionModeActive = false;
            }
        }

        _hudController.unlock();
        super.onSupportActionModeFinished(mode);
    }

    /*
        Handlers
    */

    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(List<MasterAccount> data) {
            // Reruns the permission check whenever the preflight account list refreshes, while
            // subscribed between onStart and onStop.
            checkAndRevokePreflightAccess();
        }
    };

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            // Only "scrollPosition" changes count. For example, focus index 3 → 4 finishes the
            // action mode, while 3 → 3 leaves it open.
            if (("scrollPosition").equals(change.getPropertyName())) {
                final int newFocusIndex = ((CollectionScrollPosition) change.getNewValue()).getFocusIndex();
                final int oldFocusIndex = ((CollectionScrollPosition) change.getOldValue()).getFocusIndex();

                // Dismiss the action mode if the element has changed.
                if (newFocusIndex != oldFocusIndex && _actionMode != null) {
                    _actionMode.finish();
                }
            }
        }
    };

    /**
     * Runnable for navigating to parent collection.  This checks the current top level collection
     * and whether it has changed.  If it still matches the originating collection element, then
     * it will call onBackPressed() to go to the parent collection level.
     */
    private class NavToParentRunnable implements Runnable {
        /**
         * The element being left, compared by reference after each pop.
         */
        private final CollectionElement _currentCollectionElement;

        NavToParentRunnable(CollectionElement collectionElement) {
            _currentCollectionElement = collectionElement;
        }

        @Override
        public void run() {
            // Pops one level. If the newly shown fragment still shows the same element object, it
            // posts itself again to pop another. It stops once the element differs or the back
            // stack is empty.
            if (CollectionActivity.this.getSupportFragmentManager().getBackStackEntryCount() != 0) {
                onBackPressed();

                if (_fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement) {
                    _threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement), 0L, false);
                }
            }
        }
    }

}
