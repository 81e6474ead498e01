/*
 * Base activity that tracks its own lifecycle state, registers itself as the application's current
 * activity while started, and emits a signal when the display turns through 180 degrees. It also
 * multiplexes activity-result and permission requests from Cordova interfaces. Each request gets
 * an internal code from a rotating 1024-slot map, and the matching callback restores the caller's
 * own code before handing the result back. Activity results and destruction are also passed to the
 * injected purchasing service, which is null-checked at each use.
 */
package com.briviza.services.portfolio.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.purchasing.PurchasingService;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.webview.DpsCordovaInterfaceImpl;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class DpsActivity extends AppCompatActivity {
	/**
	 * Shared by every instance and set through static injection, not per object.
	 */
	@Inject static SignalFactory _signalFactory;
	/**
	 * Filled by member injection after construction, so it can still be null during the
	 * constructor.
	 */
	@Inject PurchasingService _purchasingService;

	private OrientationEventListener _orientationListener;

	/**
	 * Updated after super in each lifecycle callback. onRestart leaves it untouched, so it stays
	 * STOPPED until onStart runs.
	 */
	private ActivityState _activityState = ActivityState.UNINITIALIZED;
	/**
	 * Keyed by the internal request code handed to the platform. An entry lives until its result
	 * arrives or a later request reuses the same slot, and all access holds the activity's
	 * monitor.
	 */
	private HashMap<Integer, CordovaRequest> _cordovaRequestMap = new HashMap<Integer, CordovaRequest>();
	/**
	 * Size of the code space: internal codes cycle through 0 to 1023.
	 */
	private final int MAX_CORDOVA_REQUESTS = 1024;
	/**
	 * Next internal code to hand out. It is reduced modulo the limit before use, so between calls
	 * it can equal 1024.
	 */
	private int _requestCodeIndex = 0;
	/**
	 * -1 means no rotation has been seen yet, so the first orientation event can never count as a
	 * flip.
	 */
	private int _lastRotation = -1;
	private SignalFactory.SignalImpl<Void> _deviceFlippedSignal;

	/**
	 * Relies on the statically injected signal factory being available.
	 */
	public DpsActivity() {
		_deviceFlippedSignal = _signalFactory.createSignal();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Logging
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreate(%x)",
				getClass().getSimpleName(),
				hashCode(),
				savedInstanceState != null ? savedInstanceState.hashCode() : 0);

		super.onCreate(savedInstanceState);

		_activityState = ActivityState.CREATED;

		//Orientation listener
		_orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				// Compares the display's quarter-turn rotation values 0 to 3, not the raw sensor
				// angle; opposite orientations differ by two.
				int curRotation = getWindowManager().getDefaultDisplay().getRotation();
				// A change of 180 degrees means the device was flipped
				if ((_lastRotation == 0 && curRotation == 2)
						|| (_lastRotation == 2 && curRotation == 0)
						|| (_lastRotation == 1 && curRotation == 3)
						|| (_lastRotation == 3 && curRotation == 1) ){

					// Listeners get no payload because the signal type is Void.
					_deviceFlippedSignal.dispatch(null);
				}
				// Stored on every event, so a flip is seen only when two consecutive readings are
				// opposite. For example, the readings 0, 1, 2 pass through a 90-degree stop and
				// dispatch nothing.
				_lastRotation = curRotation;
			}
		};
	}

	public Signal<Void> getDeviceFlippedSignal() {
		return _deviceFlippedSignal;
	}

	@Override
	protected void onStart() {
		// Logging
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStart()",
				getClass().getSimpleName(),
				hashCode());

		super.onStart();

		_activityState = ActivityState.STARTED;
		// Registers this instance as current; clearReferences in onDestroy undoes this only if no
		// other activity has replaced it since.
		MainApplication.setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		// Logging
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onResume()",
				getClass().getSimpleName(),
				hashCode());

		super.onResume();
		// Sensor events arrive only between resume and pause. _lastRotation is kept across the
		// pause, so the first reading after resume is compared with the last one before it.
		_orientationListener.enable();
		_activityState = ActivityState.RESUMED;
	}

	@Override
	protected void onPause() {
		// Logging
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onPause(), isFinishing():%b", getClass().getSimpleName(), hashCode(), isFinishing());

		super.onPause();
		_orientationListener.disable();
		_activityState = ActivityState.PAUSED;
	}

	@Override
	protected void onStop() {
		// Logging
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), hashCode(), isChangingConfigurations());

		super.onStop();
		_activityState = ActivityState.STOPPED;
	}

	@Override
	protected void onRestart() {
		// Logging
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestart()",
				getClass().getSimpleName(),
				hashCode());

		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// Logging
		DpsLog.d(DpsLogCategory.ACTIVITY,
				"%s@%x - onDestroy(), isFinishing():%b, isChangingConfigurations():%b",
				getClass().getSimpleName(),
				hashCode(),
				isFinishing(),
				isChangingConfigurations());

		clearReferences();
		super.onDestroy();

		if (_purchasingService != null) {
			// Runs on every destroy, including recreation for a configuration change, since no
			// flag is checked.
			_purchasingService.cancelPurchases();
		}

		_activityState = ActivityState.DESTROYED;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Logging
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onConfigurationChanged() to %s", getClass().getSimpleName(), hashCode(),
				newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
						? "Landscape"
						: "Portrait");

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b",  getClass().getSimpleName(), hashCode(), isFinishing(), isChangingConfigurations());

		super.onActivityResult(requestCode, resultCode, data);
		// Uses the same monitor as createCordovaRequest, so the lookup and removal cannot
		// interleave with a new request reusing the slot.
		synchronized(this) {
			CordovaRequest request = this._cordovaRequestMap.get(requestCode);
			if (request != null) {
				// The Cordova side receives its original code, not the internal one. For example,
				// internal code 5 registered for caller code 42 is delivered as 42.
				request.dpsCordovaInterface.onActivityResult(request.originalRequestCode, resultCode, data);
				// Removing the entry frees the slot, so a later wraparound does not log an
				// overwrite for it.
				this._cordovaRequestMap.remove(requestCode);
			}
		}

		if (_purchasingService != null) {
			// Called for every result with the unmapped code, whether or not a Cordova request
			// matched it.
			_purchasingService.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Logging
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onSaveInstanceState(%x)", getClass().getSimpleName(),
				hashCode(),
				outState.hashCode());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Logging
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestoreInstanceState(%x)", getClass().getSimpleName(),
				hashCode(),
				savedInstanceState != null ? savedInstanceState.hashCode() : 0);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Every context this activity uses goes through Calligraphy's context wrapper.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	public void startActivityForResult(DpsCordovaInterfaceImpl dpsCordovaInterface, Intent intent, int requestCode, Bundle options) {
		CordovaRequest newCordovaRequest = createCordovaRequest(dpsCordovaInterface, requestCode);
		// The platform sees only the internal code; the caller's code is recovered in
		// onActivityResult.
		super.startActivityForResult(intent, newCordovaRequest.marshalledRequestCode, options);
	}

	@SuppressLint("NewApi")
	public void requestPermissions(DpsCordovaInterfaceImpl dpsCordovaInterface, String[] permissions, int requestCode) {
		CordovaRequest newCordovaRequest = createCordovaRequest(dpsCordovaInterface, requestCode);
		// Uses the same remapping as startActivityForResult, and the result comes back through
		// onRequestPermissionsResult.
		super.requestPermissions(permissions, newCordovaRequest.marshalledRequestCode);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		synchronized(this) {
			CordovaRequest cordovaRequest = _cordovaRequestMap.get(requestCode);
			if (cordovaRequest != null) {
				try {
					cordovaRequest.dpsCordovaInterface.onRequestPermissionResult(
							cordovaRequest.originalRequestCode, permissions, grantResults);
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.PLUGIN, "JSONException: Parameters fed into the method are not valid");
					e.printStackTrace();
				}

				// Reached even when the callback throws JSONException, because that exception is
				// caught above; any other exception skips the removal.
				_cordovaRequestMap.remove(requestCode);
			}
		}
	}

	/**
	 * Maps the caller's request code to an internal one so that results can be routed back
	 * to the originating Cordova interface.
	 */
	private synchronized CordovaRequest createCordovaRequest(DpsCordovaInterfaceImpl dpsCordovaInterface, int requestCode) {
		// Wraps the index before use. After 1024 requests the index is 1024 and becomes 0, reusing
		// the first slot.
		_requestCodeIndex %= MAX_CORDOVA_REQUESTS;
		CordovaRequest newCordovaRequest = new CordovaRequest();
		newCordovaRequest.dpsCordovaInterface = dpsCordovaInterface;
		newCordovaRequest.marshalledRequestCode =_requestCodeIndex;
		newCordovaRequest.originalRequestCode = requestCode;
		// put replaces any request still waiting on this code, so a late result for that code is
		// routed to the new requester.
		CordovaRequest prevCordovaRequest = _cordovaRequestMap.put(_requestCodeIndex, newCordovaRequest);

		if (prevCordovaRequest != null) {
			DpsLog.w(DpsLogCategory.PLUGIN, "createCordovaRequest overwrites outstanding request");
		}

		// Incremented after use, so the returned request carries the pre-increment index.
		_requestCodeIndex++;
		return newCordovaRequest;
	}

	/**
	 * Pairs an internal code with the interface and the code the caller supplied.
	 */
	private class CordovaRequest {
		public DpsCordovaInterfaceImpl dpsCordovaInterface;
		public int originalRequestCode;
		public int marshalledRequestCode;
	}

	/**
	 * Declared in lifecycle order; the accessors below query only STOPPED and RESUMED.
	 */
	enum ActivityState {
		UNINITIALIZED, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
	}

	private void clearReferences(){
		Activity curActivity = MainApplication.getCurrentActivity();
		// The equality check keeps a newer activity that already registered itself in its onStart
		// from being cleared.
		if (this.equals(curActivity)) {
			MainApplication.setCurrentActivity(null);
		}
	}

	public boolean isActivityStopped() {
		// Returns false after onDestroy, because the state has then moved on to DESTROYED.
		return _activityState == ActivityState.STOPPED;
	}
	
	public boolean isActivityResumed() {
		return _activityState == ActivityState.RESUMED;
	}
}
