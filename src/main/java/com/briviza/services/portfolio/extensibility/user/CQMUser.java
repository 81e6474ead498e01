/*
 * Cordova plugin that exposes the signed-in user's state to the JavaScript layer and lets that
 * layer drive sign-in, sign-out, token refresh and token login. The constructor fills the injected
 * services from the application graph. initialize subscribes a handler to the entitlement
 * service's change signal, and onDestroy removes it. execute answers most actions at once through
 * their CallbackContext. watchUserInfo and signOut instead store their callback in a field, and
 * the change handler answers through it later. Failures reach JavaScript as the integer codes
 * declared below.
 */
package com.briviza.services.portfolio.extensibility.user;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.auth.AuthenticationProvider;
import com.briviza.services.portfolio.auth.NativeAuthenticationFragment;
import com.briviza.services.portfolio.auth.WebViewAuthenticationFragment;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementException;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.extensibility.CQMCordovaPlugin;
import com.briviza.services.portfolio.extensibility.RateLimiter;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.NetworkUtils;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the current user information
 * 
 */
public class CQMUser extends CQMCordovaPlugin {

	/**
	 * Integer codes passed to callbackContext.error so the JavaScript side can tell failures
	 * apart; changing a number changes what callers receive.
	 */
	private static final int UNKNOWN_ERROR = 0;
	private static final int INVALID_ARGUMENT_ERROR = 10;
	private static final int AUTHENTICATION_SUPPORT_ERROR = 11;
	private static final int INVALID_AUTHENTICATION_STATE = 12;
	private static final int NETWORK_ERROR = 41;
	private static final int QUOTA_EXCEEDED_ERROR = 42;
	private static final int UNAUTHORIZED = 43;
	
	@Inject
	EntitlementService _entitlementService;

	@Inject
	AuthenticationModel _authenticationModel;

	@Inject
	NetworkUtils _networkUtils;
	
	// Rate limiters for the setAuthToken and refreshSignIn calls
	private RateLimiter _setAuthTokenLimiter = new RateLimiter(10, 60);
	private RateLimiter _refreshSignInLimiter = new RateLimiter(10, 60);
	
	/**
	 * Only one watcher is kept: each watchUserInfo call replaces the previous one, and the change
	 * handler sends every update here.
	 */
	private CallbackContext _watchCallbackContext;
	/**
	 * Non-null while a signOut is pending. It blocks further signOut calls until the handler sees
	 * isAuthenticated turn false and resolves it.
	 */
	private CallbackContext _signOutCallbackContext = null;

	/**
	 * Listen to changes in the user's authentication.
	 */
	private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {

		@Override
		/**
		 * Called when an authentication change occurs.
		 * Sends an event to the attached JS layer; a failure building
		 * the event is logged.
		 */
		public void onDispatch(PropertyChange<AuthenticationProvider> change) {
			try {
				JSONObject r = new JSONObject();
				boolean hasUpdate = false;
				// Only these two property names produce an event; any other change is ignored.
				if (change.getPropertyName().equals("isAuthenticated")) {
					if ((Boolean) change.getNewValue()) {
						r.put("isAuthenticated", true);
						r.put("authToken", _entitlementService.getAssociatedToken());
					} else {
						r.put("isAuthenticated", false);
						r.put("authToken", "");
						if (_signOutCallbackContext != null) {
							_signOutCallbackContext.success();
							// Clearing the field after success lets a later signOut be accepted
							// again.
							_signOutCallbackContext = null;
						}
					}
					hasUpdate = true;
				} else if (change.getPropertyName().equals("authTokenChanged")) {
					r.put("isAuthenticated", _entitlementService.isAuthenticated());
					r.put("authToken", change.getNewValue());
					hasUpdate = true;
				}
				if (hasUpdate) {
					PluginResult result = new PluginResult(PluginResult.Status.OK, r);
					// Keeping the callback lets the same JavaScript watcher receive every later
					// change, not just this one.
					result.setKeepCallback(true);

					// With no watcher registered, the event is built and then dropped.
					if (_watchCallbackContext != null) {
						_watchCallbackContext.sendPluginResult(result);
					}
				}
			} catch (JSONException e) {
				DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
			}
		}
	};

	/**
	 * Constructor Injects needed dependencies
	 */
	public CQMUser() {
		// Injection must happen here, before initialize and execute read the injected fields.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// From here on the handler runs on each change from the entitlement service; onDestroy
		// undoes this.
		_entitlementService.getChangedSignal().add(_authenticationChangedHandler);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if ("getUserInfo".equals(action)) {
			DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");
			JSONObject r = new JSONObject();
			// The token is included only when the user is authenticated.
			if (_entitlementService.isAuthenticated()) {
				r.put("isAuthenticated", true);
				r.put("authToken", _entitlementService.getAssociatedToken());
			} else {
				r.put("isAuthenticated", false);
			}
			callbackContext.success(r);
			return true;
		} else if ("watchUserInfo".equals(action)) {
			DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");
			_watchCallbackContext = callbackContext;
			// NO_RESULT with keepCallback leaves the JavaScript call open, so later change events
			// can be delivered through it.
			PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);
			callbackContext.sendPluginResult(r);
			return true;
		} else if ("launchSignInUX".equals(action)) {
			DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");
			if (_networkUtils.isOnline()) {
				if (!_authenticationModel.isSignedIn()) {
					// The activity and the web-view flag are read on the calling thread and
					// captured for the posted task.
					final Activity activity = MainApplication.getCurrentActivity();
					final boolean usingWebView = _entitlementService.isAuthenticationUsingWebView();
					// execute runs on the web view's bridge thread; fragments are shown from the UI
					// thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (usingWebView) {
								WebViewAuthenticationFragment.showAuthenticationDialog(activity);
							} else {
								NativeAuthenticationFragment.showAuthenticationDialog(activity);
							}
						}
					});
					// Success means only that the dialog was queued. The result of sign-in reaches
					// JavaScript through the watch callback, if one is registered.
					callbackContext.success();
				} else {
					callbackContext.error(INVALID_AUTHENTICATION_STATE);
				}
			} else {
				callbackContext.error(NETWORK_ERROR);
			}
			return true;
		} else if ("signOut".equals(action)) {
			DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");
			// Signing out when not signed in fails with INVALID_AUTHENTICATION_STATE, as does a
			// second signOut while one is pending. The stored callback is answered later by the
			// change handler, not here.
			if (_authenticationModel.isSignedIn() && _signOutCallbackContext == null) {
				_signOutCallbackContext = callbackContext;
				_authenticationModel.signOut();
			} else {
				callbackContext.error(INVALID_AUTHENTICATION_STATE);
			}
			return true;
		}
		else if ("refreshSignIn".equals(action)) {
			DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");
			if (_networkUtils.isOnline()) {
				try {
					// The limiter is consulted only when online, so an offline call is rejected
					// with NETWORK_ERROR before reaching it.
					if (!_refreshSignInLimiter.isLimited()) {
						_entitlementService.refreshAuthToken();
						callbackContext.success();
					} else {
						callbackContext.error(QUOTA_EXCEEDED_ERROR);
					}
				}
				catch (IOException ioEx) {
					callbackContext.error(NETWORK_ERROR);
				}

			} else {
				callbackContext.error(NETWORK_ERROR);
			}
			return true;
		}
		else if ("setAuthToken".equals(action)) {
			DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");
			// getString throws JSONException when no argument is given, and that exception
			// propagates out of execute.
			String token = args.getString(0);

			// Checks run in this order: empty token, then offline, then the limiter; the first one
			// that fails decides the error code.
			if (Strings.isNullOrEmpty(token)) {
				callbackContext.error(INVALID_ARGUMENT_ERROR);
			} else if (!_networkUtils.isOnline()) {
				callbackContext.error(NETWORK_ERROR);
			} else if (_setAuthTokenLimiter.isLimited()) {
				callbackContext.error(QUOTA_EXCEEDED_ERROR);
			} else {
				try {
					_entitlementService.authenticateWithToken(token);
					callbackContext.success();
				} catch (IOException ioEx) {
					callbackContext.error(NETWORK_ERROR);
				} catch (EntitlementException entEx) {
					// Maps entitlement failures to plugin codes. For example, UNAUTHORIZED gives
					// 43, BAD_RESPONSE gives 11 and NETWORK_UNAVAILABLE gives 41, while
					// UNKNOWN_ERROR or any other code gives 0.
					if (entEx.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED) {
						callbackContext.error(UNAUTHORIZED);					
					} else if (entEx.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE) {
						callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
					} else if (entEx.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR) {
						callbackContext.error(UNKNOWN_ERROR);
					} else if (entEx.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {	
						callbackContext.error(NETWORK_ERROR);
					} else {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			}
			return true;
		}
		DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", action);
		// Returning false tells Cordova that the action was not handled.
		return false;
	}

	@Override
	public void onDestroy() {
		// Removing the handler stops the signal from calling into this plugin after it is
		// destroyed.
		_entitlementService.getChangedSignal().remove(_authenticationChangedHandler);
	}
	
}
