/*
 * Builds the settings screen from the preferences XML resource, then removes entries that do not
 * apply: the privacy policy when no URL is configured, analytics in preview mode, push in preview
 * mode or when push is disabled, and, in every case, the storage location, metered download and
 * both debug list entries. Checkbox changes go straight to the analytics tracker and push service,
 * and the two list rows show the marketing and build versions. Services are injected in the
 * constructor, so they are ready before onCreate. A storage-changed signal handler, added in
 * onCreate and removed in onDestroy, calls refreshUi to update the storage row, and chrome styling
 * of the list view happens once, in onStart.
 */
package com.briviza.services.portfolio.library.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.chrome.prefs.ChromeCheckBoxPreference;
import com.briviza.services.portfolio.chrome.prefs.ChromeListPreference;
import com.briviza.services.portfolio.chrome.prefs.ChromePreference;
import com.briviza.services.portfolio.chrome.prefs.ChromePreferenceCategory;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.push.PushService;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.AlertUtils;
import com.briviza.services.portfolio.utils.BackdoorUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.StorageLocation;
import com.briviza.services.portfolio.utils.StorageUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment {

	/**
	 * Services
	 */
	@Inject SettingsService _settingsService;
	@Inject StorageUtils _storageUtils;
	@Inject FileUtils _fileUtils;
	@Inject BackdoorUtils _backdoorUtils;
	@Inject AnalyticsTracker _analyticsTracker;
	@Inject DeviceUtils _deviceUtils;
	@Inject PushService _pushService;
	@Inject AlertUtils _alertUtils;
	@Inject ChromeCustomization _chromeCustomization;
	@Inject FontUtils _fontUtils;

	/**
	 * Root screen; used only to drop the general category once every child has been removed from
	 * it.
	 */
	private PreferenceScreen _mainPreferenceScreen = null;

	// General
	private ChromePreferenceCategory _generalPreferenceGroup = null;
	private ChromeCheckBoxPreference _analyticsEnabledPreference = null;
	private ChromeCheckBoxPreference _pushEnabledPreference = null;
	private ChromeCheckBoxPreference _meteredDownloadPreference = null;
	/**
	 * Kept as a field after it is removed from the general group, so refreshUi and
	 * onPreferenceTreeClick still refer to this instance.
	 */
	private Preference _storageLocationPreference = null;
	private ChromePreference _privacyPolicyPreference = null;

	// Version
	private ChromePreferenceCategory _aboutPreferenceGroup = null;
	private ChromePreference _versionPreference = null;
	private ChromePreference _buildPreference = null;
	/**
	 * Passed to ListView.setDividerHeight in onStart, which takes pixels.
	 */
	private int DIVIDER_HEIGHT = 2;
	private ChromePreference _acknowledgementPreference = null;

	// Debug elements
	private ChromeListPreference _configServiceListPreference = null;
	private ChromeListPreference _publicationIdListPreference = null;

	// Dialogs
	private AlertDialog _clearDataDialog = null;

	// Signals
	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			// refreshUi does nothing unless the fragment is added, so a dispatch that arrives
			// while detached changes nothing.
			refreshUi();
		}
	};

	/**
	 * onStart runs each time the fragment becomes visible; this flag keeps view registration and
	 * divider styling to the first time.
	 */
	private boolean _alreadyCustomized = false;

	/**
	 * Fields are filled from the application graph here, so the application object must already
	 * have its graph when the fragment is created, and every service is set before onCreate runs.
	 */
	public SettingsFragment() {
		// Inject dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Perform default functionality
		super.onCreate(savedInstanceState);

		// Load main layout
		addPreferencesFromResource(R.xml.preferences);

		_backdoorUtils.loadBackdoorFile();

		// Paired with the removal in onDestroy; without it the signal would keep this fragment
		// reachable after it is destroyed.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);

		// Map the preferences
		_mainPreferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_screen_main));
		// Each cast assumes the XML declares this key with the matching Chrome preference type; a
		// mismatch throws ClassCastException here.
		_generalPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources().getString(R.string.pref_category_general));

		// Metered Download Settings
		_meteredDownloadPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_metered_download));

		// Analytics Settings
		_analyticsEnabledPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_track_usage));

		// Push
		_pushEnabledPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_push_notification));

		// Storage location
		_storageLocationPreference = findPreference(getResources().getString(R.string.pref_storage_location));

		// Privacy Policy
		_privacyPolicyPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_privacy_policy));

		_acknowledgementPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_acknowledgement));
		// Map version preferences

		_aboutPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources().getString(R.string.pref_category_about));
		_versionPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_version));
		_buildPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_build));

		// Debug preferences
		_configServiceListPreference = (ChromeListPreference) findPreference(getResources().getString(R.string.pref_service_endpoint));
		_publicationIdListPreference = (ChromeListPreference) findPreference(getResources().getString(R.string.pref_publication_id));

		// Remove the privacy policy when no URL is configured.
		if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl")))
			_generalPreferenceGroup.removePreference(_privacyPolicyPreference);
		else {// Handle click on privacy policy button for generic behavior.
			// The URL is read again at click time, not captured, so the current setting is used;
			// the click is tracked as going to the device browser before the view intent starts.
			_privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					Uri myWebLink = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, myWebLink);
					_analyticsTracker.trackURLClick(myWebLink.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER,
							null);
					startActivity(intent);
					// Returning true marks the click as handled.
					return true;
				}
			});
		}

		// Handle click on acknowledgement button for generic behavior.

		_acknowledgementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {

				Intent intent = new Intent(getActivity(), AcknowledgementActivity.class);
				startActivity(intent);
				return true;

			}
		});

		// Analytics is disabled in preview mode so remove the preference
		if (_settingsService.isPreview()) {
			_generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
		} else {
			// The initial checked state comes from the tracker rather than from the stored
			// preference value.
			_analyticsEnabledPreference.setChecked(_analyticsTracker.isOptedIn());
			_analyticsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Boolean) {
						// Values that are not Boolean are ignored, but the change is still
						// accepted below.
						_analyticsTracker.setPrivacyStatus((Boolean) newValue);
					}
					// Returning true lets the preference save the new value.
					return true;
				}
			});
		}

		// Push is unavailable in preview mode or when disabled, so remove the preference
		if (_settingsService.isPreview() || !_settingsService.isPushEnabled()) {
			_generalPreferenceGroup.removePreference(_pushEnabledPreference);
		} else {
			// As with analytics, the checked state mirrors the push service's opt-in.
			_pushEnabledPreference.setChecked(_pushService.isUserOptedIn());
			_pushEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Boolean) {
						_pushService.setUserPushOptIn((Boolean) newValue);
					}
					return true;
				}
			});
		}

		// Removed unconditionally, whatever the storage state.
		_generalPreferenceGroup.removePreference(_storageLocationPreference);
		_generalPreferenceGroup.removePreference(_meteredDownloadPreference);

		// Get the marketing version.
		String marketingVersion = _deviceUtils.getMarketingVersion();

		// Get the build version.
		String buildVersion = _deviceUtils.getClientVersion();

		// Summaries show the marketing version and the client version string from DeviceUtils.
		_versionPreference.setSummary(marketingVersion);
		_buildPreference.setSummary(buildVersion);

		_generalPreferenceGroup.removePreference(_configServiceListPreference);
		_generalPreferenceGroup.removePreference(_publicationIdListPreference);

		// After the removals above the group can be empty; with a count of 0 the whole category
		// goes, so no empty header remains.
		if (_generalPreferenceGroup.getPreferenceCount() == 0)
			_mainPreferenceScreen.removePreference(_generalPreferenceGroup);

		// Removed preferences are registered as well, along with both categories, all under the
		// SETTINGS style.
		_chromeCustomization.registerViews(ChromeViewType.SETTINGS, _privacyPolicyPreference,
				_acknowledgementPreference, _versionPreference, _buildPreference, _meteredDownloadPreference,
				_analyticsEnabledPreference, _pushEnabledPreference, _configServiceListPreference,
				_publicationIdListPreference, _generalPreferenceGroup, _aboutPreferenceGroup);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		// Perform default functionality
		super.onStart();

		// registerGenericView needs getView(), which exists by onStart but not in onCreate.
		if (!_alreadyCustomized) {
			// Registering views to change typeFace.
			_chromeCustomization.registerGenericView(ChromeViewType.SETTINGS, getView());

			// With no descriptor, or no primary color, the list keeps its default dividers.
			ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
			if (ccsd != null && ccsd.primaryColor != null) {

				// get the listview
				ListView lv = (ListView) getView().findViewById(android.R.id.list);
				// Example: a primary color gives dividers in that color, 2 pixels high, with a
				// divider also drawn above the footer.
				lv.setDivider(new ColorDrawable(ccsd.primaryColor));
				lv.setDividerHeight(DIVIDER_HEIGHT);
				lv.setFooterDividersEnabled(true);
			}
			_alreadyCustomized = true;
		}

	}

	@Override
	public void onDestroy() {
		// Unregistered before super so the signal stops calling into this fragment.
		_storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// Perform default functionality
		super.onActivityCreated(savedInstanceState);
		// First fill of the storage summary; the fragment is added by now, so refreshUi's isAdded
		// check passes.
		refreshUi();
	}

	/**
	 * Returns false in every case so the default click handling still runs.
	 */
	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
		// Show the storage selector unless it is already displayed.
		if (preference == _storageLocationPreference
				&& getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {

			StorageSelectorFragment storageSelectorFragment = new StorageSelectorFragment();
			storageSelectorFragment.show(getFragmentManager(), "storageSelectorFragmentTag");
			// Commits the show at once, so a quick second click already finds the tag and no
			// second selector opens.
			getFragmentManager().executePendingTransactions();
		}

		// Return with default functionality
		return false;
	}

	/**
	 * Sets the storage row's summary and enabled state from the selected location; if the selected
	 * volume id maps to no location, nothing changes.
	 */
	private void refreshUi() {
		if (isAdded()) {
			// Check if there is a selected directory.
			StorageLocation selectedLocation = _storageUtils
					.getLocation(_storageUtils.getSelectedLocationVolumeId());

			// Summary choice: internal storage gets the internal text; writable external storage
			// gets the formatted external text with its total size as value and unit (first and
			// second from getReadableFileSize); any other location gets the removed text.
			if (selectedLocation != null) {
				if (selectedLocation.isInternal())
					_storageLocationPreference.setSummary(R.string.storage_location_description_internal);
				else if (selectedLocation.canWrite())
					_storageLocationPreference.setSummary(
							String.format(getResources().getString(R.string.storage_location_external),
									_fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first,
									_fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
				else
					_storageLocationPreference.setSummary(R.string.storage_location_description_removed);

				// The returned list must be mutable, since null entries are stripped from it in
				// place.
				List<File> viableDirs = _storageUtils
						.getExternalStorageDirs(null);
				// removeAll with a singleton removes every null entry, not just the first.
				viableDirs.removeAll(Collections.singleton(null));

				// Example: internal storage selected and no external directories gives size 0 and
				// isInternal true, so the row is disabled; any external directory, or a
				// non-internal selection, enables it.
				_storageLocationPreference.setEnabled(
						(viableDirs.size() > 0 || !selectedLocation.isInternal()) ? true : false);
			}
		}
	}

}
