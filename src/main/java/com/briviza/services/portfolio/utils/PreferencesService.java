/*
 * Wraps the default SharedPreferences. The instance is fetched from SharedPreferencesFactory on
 * first use and cached, and the nullable getters tell a missing key apart from a stored value. The
 * int overloads turn a string resource ID into the key through the application context, which lets
 * the three ID constants at the end serve as keys.
 */
package com.briviza.services.portfolio.utils;

import android.content.SharedPreferences;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {

	private SharedPreferencesFactory _sharedPreferencesFactory;
	private SharedPreferences _sharedPreferences = null;

	@Inject
	public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory)
	{
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}

	public SharedPreferences getSharedPreferences(){
        if (_sharedPreferences == null) {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }

        return _sharedPreferences;
    }



	public void setString(String name, String value){
		// apply() updates the in-memory values at once and writes to disk in the background, so
		// this returns without knowing whether the write succeeded.
		getSharedPreferences().edit().putString(name, value).apply();
	}


	public void setBoolean(int id, boolean value) {
		String name = MainApplication.getAppContext().getString(id);
		setBoolean(name, value);
	}

	public void setBoolean(String name, boolean value) {
		getSharedPreferences().edit().putBoolean(name, value).apply();
	}

	public String getString(String name)
	{
		if (getSharedPreferences().contains(name))
        {
            return getSharedPreferences().getString(name, null);
        } 
		
		return null;
	}

    public Boolean getBoolean(int id) {
        String name = MainApplication.getAppContext().getString(id);
        return getBoolean(name);
    }

    /**
     * Returns null when the key is absent, so an unset key differs from a stored false.
     */
    public Boolean getBoolean(String name)
    {
        if (getSharedPreferences().contains(name))
        {
            return getSharedPreferences().getBoolean(name, false);
        }

        return null;
    }

    public boolean getBoolean(String name, boolean defValue)
    {
    	return getSharedPreferences().getBoolean(name, defValue);
    }
    
    public static final int ANALYTICS_USAGE_TRACKING_STATUS = R.string.pref_track_usage;
    public static final int PUSH_ENABLED_STATUS = R.string.pref_push_notification;
    public static final int METERED_DOWNLOAD_STATUS = R.string.pref_metered_download;
}
