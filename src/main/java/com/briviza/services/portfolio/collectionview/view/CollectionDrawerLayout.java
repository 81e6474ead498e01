/*
 * A DrawerLayout whose touch handling and opening depend on a drawer-hiding flag read once from
 * ChromeCustomization. When the flag allows it, touches are handled while the drawer is visible,
 * or for a gesture that starts near the left edge. The constructor injects dependencies and defers
 * updateLayout to the UI thread. updateLayout sets toolbar, drawer and app bar margins for the
 * status bar and the soft navigation bar. setActivity supplies the Activity used for the
 * navigation-bar queries and subscribes to device flips, which rerun updateLayout.
 */
package com.briviza.services.portfolio.collectionview.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.collectionview.drawer.DrawerAdapter;
import com.briviza.services.portfolio.collectionview.drawer.DrawerView;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * This class overrides the {@link DrawerLayout} touch handling: nothing is handled while the drawer is disabled,
 * otherwise gestures are only handled when a drawer-opening swipe starts near the left edge or the drawer is visible.
 */
public class CollectionDrawerLayout extends DrawerLayout
{
	/**
	 * Pixel distance from the left screen edge, rounded from a dimension resource once at class
	 * load; the application context must exist by then.
	 */
	public static final int SWIPE_OPEN_THRESHOLD;
	static
	{
		final Resources resources = MainApplication.getAppContext ().getResources ();
		SWIPE_OPEN_THRESHOLD = Math.round (resources.getDimension (R.dimen.drawer_swipe_open_threshold));
	}

	@Inject
	ChromeCustomization _chromeCustomization;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	ThreadUtils _threadUtils;

	/**
	 * Set by an ACTION_DOWN inside the edge threshold and kept true for the rest of that gesture
	 * until ACTION_UP or ACTION_CANCEL.
	 */
	private boolean _forceConsumeGesture = false;

	/**
	 * Read only in the constructor, so a change to the customization afterwards is not picked up
	 * here.
	 */
	private boolean _isDrawerDisabled = false;

	private Activity _activity = null;

	/**
	 * Kept as a field so the same handler instance is the one added to the flip signal.
	 */
	private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void> ()
	{
		@Override
		public void onDispatch (final Void data)
		{
			updateLayout ();
		}
	};

	public CollectionDrawerLayout (final Context context)
	{
		this (context, null);
	}

	public CollectionDrawerLayout (final Context context, final AttributeSet attrs)
	{
		this (context, attrs, 0);
	}

	public CollectionDrawerLayout (final Context context, final AttributeSet attrs, final int defStyle)
	{
		super (context, attrs, defStyle);

		// Inject dependencies
		MainApplication.getApplication ().getApplicationGraph ()
			.inject (this);

		_isDrawerDisabled = _chromeCustomization.shouldHideDrawer ();
		// During construction the layout has no children yet, so updateLayout, which looks child
		// views up by id, is deferred through ThreadUtils.
		_threadUtils.postOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				updateLayout ();
			}
		}, 0, true);

		DpsLog.d (DpsLogCategory.BROWSE_VIEW, "createCollectionDrawerLayout");
	}

	public void setActivity	(final Activity activity)
	{
		_activity = activity;

		// The Activity must be a DpsActivity, otherwise the cast throws ClassCastException.
		final DpsActivity dpsActivity = (DpsActivity) _activity;
		dpsActivity.getDeviceFlippedSignal ().add (_deviceFlippedHandler);
	}

	@Override
	public void openDrawer (final int gravity)
	{
		// When disabled, open requests are ignored entirely.
		if (!_isDrawerDisabled)
		{
			super.openDrawer (gravity);

			DpsLog.v (DpsLogCategory.DRAWER, "DrawerView@%x openDrawer", hashCode ());

			final DrawerView drawerView = (DrawerView) findViewById (R.id.drawer_list_container);
			if (drawerView != null)
			{
				final DrawerAdapter drawerAdapter = drawerView.getDrawerAdapter ();
				if (drawerAdapter != null)
				{
					// Each opening refreshes the adapter if needed and then scrolls the list to
					// the selected item.
					drawerAdapter.updateIfNeeded ();
				}

				drawerView.scrollToSelectedItem ();
			}
		}
	}

	// Our slide drawers need to launch slide out drawer if it is enabled
	@Override
	public boolean onTouchEvent (final MotionEvent event)
	{
		boolean isHandled = false;

		if (!_isDrawerDisabled)
		{
			// With a threshold of 40 px, a down at raw x 25 starts a forced gesture; a down at x
			// 100 with the drawer closed returns false.
			if ((event.getAction () == MotionEvent.ACTION_DOWN) && (event.getRawX () < SWIPE_OPEN_THRESHOLD))
			{
				_forceConsumeGesture = true;
			}

			// Call super if drawer-opening swipe gesture is detected or if the drawer is visible.
			if (_forceConsumeGesture || isDrawerVisible (Gravity.LEFT))
			{
				// Invoked ACTION_UP or ACTION_CANCEL will stop consuming the event, because these
				// events indicate that the event series is complete
				_forceConsumeGesture = !(event.getAction () == MotionEvent.ACTION_UP || event.getAction () == MotionEvent.ACTION_CANCEL);

				// The superclass result is ignored; the event is reported as handled either way.
				super.onTouchEvent (event);
				isHandled = true;
			}
		}

		return (isHandled);
	}

	@Override
	public boolean onInterceptTouchEvent (final MotionEvent ev)
	{
		boolean isIntercepted = false;

		if (!_isDrawerDisabled)
		{
			// Focus is requested on every intercept check while the drawer is enabled.
			super.requestFocus ();

			// With the drawer closed this never intercepts, so child views see the touches.
			if (isDrawerVisible (Gravity.LEFT))
			{
				isIntercepted = super.onInterceptTouchEvent (ev);
			}
		}

		return (isIntercepted);
	}

	@Override
	protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Always measure with the given sizes as exact sizes
		super.onMeasure (MeasureSpec.makeMeasureSpec (MeasureSpec.getSize (widthMeasureSpec), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec (MeasureSpec.getSize (heightMeasureSpec), MeasureSpec.EXACTLY));
	}

	/**
	 * Can run repeatedly on device flips, so each call sets every margin again instead of adding
	 * to it.
	 */
	private void updateLayout ()
	{
		final View toolbar = findViewById (R.id.toolbar);
		final AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams ();
		// The toolbar's params must be AppBarLayout.LayoutParams or the cast throws.
		toolbarParams.topMargin = _deviceUtils.getStatusBarHeight ();

		// With the HUD always off, only the toolbar margin is adjusted.
		if (_chromeCustomization.getHudVisibility () != ChromeCustomization.HudVisibility.ALWAYS_OFF)
		{
			final View drawer = findViewById (R.id.drawer);
			final DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) drawer.getLayoutParams ();

			final View appBar = findViewById (R.id.app_bar_layout);
			final FrameLayout.LayoutParams appBarParams = (FrameLayout.LayoutParams) appBar.getLayoutParams ();

			drawerParams.topMargin = _deviceUtils.getStatusBarHeight ();

			final int softNavBarWidth = _deviceUtils.getSoftNavigationBarWidthInActivity (_activity);
			// With a 48 px bar on the RIGHT, the app bar gets right margin 48 and left margin 0,
			// and the drawer gets no padding. On the LEFT it is the mirror image, and the drawer
			// is padded 48 on the left. At the BOTTOM, only the drawer's bottom margin changes, to
			// the bar's height. Any other position leaves these params unchanged.
			switch (_deviceUtils.getSoftNavigationBarPosition (_activity))
			{
				case BOTTOM:
				{
					drawerParams.bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity (_activity);
					break;
				}
				case RIGHT:
				{
					appBarParams.leftMargin = 0;
					appBarParams.rightMargin = softNavBarWidth;
					drawer.setPadding (0, 0, 0, 0);
					break;
				}
				case LEFT:
				{
					appBarParams.leftMargin = softNavBarWidth;
					appBarParams.rightMargin = 0;
					drawer.setPadding (softNavBarWidth, 0, 0, 0);
					break;
				}
			}
		}
	}
}
