/*
 * Routes Cordova plugin requests through the hosting DpsActivity. Before an activity launch or a
 * permission request is forwarded, the requesting plugin is stored as the result callback, and
 * this object is passed to the activity.
 */
package com.briviza.services.portfolio.webview;

import android.content.Intent;

import com.briviza.services.portfolio.utils.DpsActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl {

	private final DpsActivity _dpsActivity;
	
	public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext) {
		// With no executor given, a new cached thread pool is created for plugin work.
		this(dpsWebViewContext, Executors.newCachedThreadPool());
	}

	public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext, ExecutorService threadPool) {
		super(dpsWebViewContext.getDpsActivity(), threadPool);
		_dpsActivity = dpsWebViewContext.getDpsActivity();
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		
		//0.1: Setting the action
		this.setActivityResultCallback(command);
		// If the launch throws, the callback set just above is cleared and the exception is
		// rethrown, so no plugin is left waiting for a result.
		try {
			//0.2: Perform the request
			_dpsActivity.startActivityForResult(this, intent, requestCode, null);
		} catch (RuntimeException e) {
			//0.3: Clear the current action
			this.activityResultCallback = null;
			throw e;
		}
	}
	
	@Override
	public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
		String[] permissions = { permission };
		// A single permission is wrapped in a one-element array and handled by
		// requestPermissions().
		this.requestPermissions(plugin, requestCode, permissions);
	}

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
 		this.permissionResultCallback = plugin;
 		_dpsActivity.requestPermissions(this, permissions, requestCode);
    }
    
	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}
}
