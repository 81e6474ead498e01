/*
 * Shows a web browser by placing an InAppBrowserFragment in the activity's container and colouring
 * the window and status bar from the injected chrome customization. The fragment is tracked under
 * the tag "browser_fragment". onSaveInstanceState writes it into the bundle, and onCreate reads it
 * back, so a recreated activity reuses it instead of adding a second one.
 */
package com.briviza.services.portfolio;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.utils.DpsActivity;
import com.briviza.services.portfolio.webview.InAppBrowserFragment;

import javax.inject.Inject;

/**
 * An Activity to open a Web Browser.
 */
public class InAppBrowserActivity extends DpsActivity{

	/**
	 * Set by the object graph in the constructor; customizeChrome reads it in onCreate, so it must
	 * be filled before then.
	 */
	@Inject ChromeCustomization _chromeCustomization;


	/**
	 * Holds the fragment that was added or restored; it is null only when neither has happened,
	 * and then onSaveInstanceState saves nothing.
	 */
	private Fragment _fragment=null;
	
	/** Constructor initialize DI and delegates to super */
	public InAppBrowserActivity() {
		// Needs the application graph to exist already; MainApplication.init builds it while the
		// application is created.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_browser);
		
		// With no saved bundle this is a fresh start, so a new fragment is always added.
		if (savedInstanceState==null){	
			addFragment();
		}
		else {
			//check if the fragment was saved
			_fragment= getSupportFragmentManager().getFragment(savedInstanceState,"browser_fragment");
			// The bundle held no fragment reference, for example because _fragment was null at
			// save time, so a new one is added to keep the container filled.
			if(_fragment==null)
				addFragment();
		}
		// Runs on every create, including recreation, because the window colours are set on the
		// new window each time.
		customizeChrome();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	private void addFragment() {
		FragmentManager fm= getSupportFragmentManager();
		final FragmentTransaction fragTransaction = fm.beginTransaction();
		_fragment = new InAppBrowserFragment();
		// A retained fragment keeps its instance across configuration changes.
		_fragment.setRetainInstance(true);
		fragTransaction.add(R.id.in_app_webview_container, _fragment,"browser_fragment");
		fragTransaction.commit();
	}
	
	private void customizeChrome() {
		
		// LOADING_STYLE supplies the window background; a null descriptor or null colour leaves
		// the theme's background in place.
		ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
		if (baseStyleDescriptor != null) {
			if (baseStyleDescriptor.backgroundColor != null) {
				ColorDrawable colorDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor);
				getWindow().setBackgroundDrawable(colorDrawable);
			}
		}
		
		ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
		if (statusBarStyleDescriptor != null) {
            if (statusBarStyleDescriptor.backgroundColor != null) {
                final Window window = getWindow();
                // Sets the flag that lets the window draw its status bar background;
                // setStatusBarColor exists only from API 21, so older devices get the flag alone.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
                }
            }
        }
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the reference under the same key that onCreate reads back.
		if(_fragment!=null)
			getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
	}	
}
