package com.briviza.services.portfolio.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for networking.
 */
@Singleton
public class NetworkUtils
{

	/**
	 * Connectivity manager used to query whether the active network is metered.
	 */
	private ConnectivityManager _connectivityManager;

	/**
	 * Flag to keep track of whether or not the device is connected to the internet.
	 */
	private boolean _isConnected = false;

	/**
	 * The network information for the active network. Used to tell if the network has changed.
	 */
	private NetworkInfo _networkInfo = null;

	/**
	 * Set of active network state monitors.
	 */
	private final Set<Object> _networkMonitors = new HashSet<Object>();

	/**
	 * Receiver to notify of network connectivity changes.
	 */
	private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver()
	{
		// Runs on each connectivity broadcast while at least one monitor is registered.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null when no network is active, which is recorded as disconnected.
			NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
			updateNetworkInfo(activeInfo);
		}
	};

	/**
	 * Field backing new <em>networkChangedSignal</em> property.
	 */
	private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;

	// The Application is kept as context rather than an Activity, so that no Activity is leaked.
	private Context _context;

	/**
	 * Constructor.<br/>
	 * Monitors the network state while an activity is resumed.
	 */
	@Inject
	public NetworkUtils(SignalFactory signalFactory, Application app)
	{
		// The Application is stored, so the receiver registration outlives any single activity.
		_context = app;
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{

			@Override
			public void onActivityStopped(Activity activity)
			{
			}

			@Override
			public void onActivityStarted(Activity activity)
			{
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{
			}

			@Override
			public void onActivityResumed(Activity activity)
			{
				// Each resumed activity becomes a monitor, and the first one registers the
				// receiver.
				monitorNetworkState(activity);
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
				// Pausing removes the activity, and removing the last monitor unregisters the
				// receiver.
				stopMonitoringNetworkState(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{

			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{

			}
		});
		_networkChangedSignal = signalFactory.createSignal();
	}

	/**
	 * Sets this class to monitor network state changes and notify all registered network monitors of those state
	 * changes.
	 */
	public synchronized void monitorNetworkState(Object monitor)
	{
		// Registers only on the change from no monitors to one. Adding a duplicate monitor leaves
		// both the set and the receiver unchanged.
		if (_networkMonitors.isEmpty())
		{
			DpsLog.d(DpsLogCategory.NETWORK, "Registering receiver to monitor network state.");
			_context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			updateNetworkInfo(); // Ensure we have initially correct networking state, but not until registering
									// receiver for network changes - then we can be sure we're not missing any changes.
		}
		if (_networkMonitors.add(monitor))
		{
			DpsLog.d(DpsLogCategory.NETWORK, "Object added to monitor network state: %s", monitor);
		}
	}

	/**
	 * Removes the specified network monitor and if no other active network monitors remain, then unregisters the
	 * network state change receiver.
	 */
	public synchronized void stopMonitoringNetworkState(Object monitor)
	{
		// Unregisters only when the monitor being removed is the last one. Removing an unknown
		// monitor changes nothing.
		if ((_networkMonitors.size() == 1) && (_networkMonitors.contains(monitor)))
		{
			DpsLog.d(DpsLogCategory.NETWORK, "Unregistering receiver that monitors network state.");
			_context.unregisterReceiver(_connectivityReceiver);
		}
		if (_networkMonitors.remove(monitor))
		{
			DpsLog.d(DpsLogCategory.NETWORK, "Object no longer needs to monitor network state: %s", monitor);
		}
	}

	/**
	 * Reads the active network directly and applies it as a possible change.
	 */
	public void updateNetworkInfo()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		updateNetworkInfo(activeInfo);
	}

	/**
	 * Updates the current network information and notifies any registered callbacks if the network properties have
	 * changed.
	 */
	synchronized void updateNetworkInfo(NetworkInfo networkInfo)
	{
		// Only needed for the metered check in the log message.
		if (_connectivityManager == null)
		{
			// Taken from the Application context, so no Activity is needed.
			_connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		boolean isAnyNetworkPropertyChanged = false;
		NetworkInfo previousNetworkInfo = _networkInfo;
		// The same reference, or two nulls, compare equal here.
		if (! areNetworkInfosEqual(_networkInfo, networkInfo))
		{
			isAnyNetworkPropertyChanged = true;
			_networkInfo = networkInfo;
			_isConnected = (_networkInfo != null && _networkInfo.isConnected());
		}
		else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected)
		{
			// Reached when the infos compare equal but the connected flag differs, for example
			// when the same NetworkInfo object is passed again after its state changed.
			isAnyNetworkPropertyChanged = true;
			_isConnected = _networkInfo.isConnected();
		}

		if (isAnyNetworkPropertyChanged)
		{
			if (_networkInfo != null)
			{
				boolean isMetered = ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);

				String message = MoreObjects.toStringHelper(_networkInfo).add("type", _networkInfo.getTypeName())
						.add("subtype", _networkInfo.getSubtypeName()).add("extra", _networkInfo.getExtraInfo())
						.add("state", _networkInfo.getState()).add("detailedState", _networkInfo.getDetailedState())
						.add("isAvailable", _networkInfo.isAvailable()).add("isFailover", _networkInfo.isFailover())
						.add("isRoaming", _networkInfo.isRoaming()).add("reason", _networkInfo.getReason())
						.add("isMetered", isMetered).toString();
				DpsLog.d(DpsLogCategory.UTILS, "Network: %s", message);
			}
			else
			{
				DpsLog.d(DpsLogCategory.UTILS, "Network: none");
			}

			// Carries the old and new NetworkInfo. Listeners run while this object's lock is held.
			PropertyChange<NetworkUtils> change = new PropertyChange<NetworkUtils>(this, null, previousNetworkInfo,
					_networkInfo, this);
			_networkChangedSignal.dispatch(change);
		}
	}

	/**
	 * Determines if the device is online<br/>
	 * (including a metered network connection).
	 * 
	 * @return <code>true</code> if the device is connected to the internet; <code>false</code> otherwise.
	 */
	public synchronized boolean isOnline()
	{
		// While monitored, returns the cached flag that the receiver keeps current; otherwise the
		// system is queried on every call.
		if (! _networkMonitors.isEmpty())
		{
			return _isConnected;
		}

		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null)
		{
			isConnected = (networkInfo.isConnected());
		}
		return isConnected;
	}

	public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal()
	{
		return _networkChangedSignal;
	}

	/**
	 * Determines if the two network info objects are equal by checking a handful of important/pertinent properties.
	 * 
	 * @param networkInfo1
	 * @param networkInfo2
	 * @return <code>true</code> if the two network info objects are equal; <code>false</code> otherwise.
	 */
	boolean areNetworkInfosEqual(NetworkInfo networkInfo1, NetworkInfo networkInfo2)
	{
		// isConnected is not compared because it follows from getState.
		boolean areEqual = true;
		if (networkInfo1 != networkInfo2)
		{
			if ((networkInfo1 == null) || (networkInfo2 == null))
			{
				areEqual = false;
			}
			else if (! Objects.equal(networkInfo1.getType(), networkInfo2.getType())
					|| ! Objects.equal(networkInfo1.getSubtype(), networkInfo2.getSubtype())
					|| ! Objects.equal(networkInfo1.getState(), networkInfo2.getState())
					|| ! Objects.equal(networkInfo1.getDetailedState(), networkInfo2.getDetailedState())
					|| ! Objects.equal(networkInfo1.isAvailable(), networkInfo2.isAvailable())
					|| ! Objects.equal(networkInfo1.isFailover(), networkInfo2.isFailover())
					|| ! Objects.equal(networkInfo1.isRoaming(), networkInfo2.isRoaming())
					|| ! Objects.equal(networkInfo1.getExtraInfo(), networkInfo2.getExtraInfo())
					|| ! Objects.equal(networkInfo1.getReason(), networkInfo2.getReason()))
			{
				areEqual = false;
			}
		}
		return areEqual;
	}
}
