/*
 * Gives access to Android SharedPreferences through the application context. It is an injectable
 * singleton, and PreferencesService receives it through its constructor.
 */
package com.briviza.services.portfolio.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briviza.services.portfolio.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {

    @Inject
    public SharedPreferencesFactory(){
    }

    public SharedPreferences getSharedPreferences(String name, int mode){
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }

    /**
     * Returns the app's default preferences file, the one that PreferencesService caches.
     */
    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager(){
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}
