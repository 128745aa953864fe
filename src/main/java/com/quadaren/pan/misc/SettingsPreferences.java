/*
 * Reads and writes single typed values in the app's default shared preferences, under keys the
 * caller chooses.
 */
package com.quadaren.pan.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The default shared preferences, the same store the settings screen writes.
 */
public class SettingsPreferences {

    private final SharedPreferences _prefs;

    public SettingsPreferences(Context context) {
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return _prefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        // apply() writes to disk in the background, but the getters see the new value at once.
        _prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        // getInt throws ClassCastException if the key already holds a value of another type.
        return _prefs.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        _prefs.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return _prefs.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        _prefs.edit().putString(key, value).apply();
    }
}
