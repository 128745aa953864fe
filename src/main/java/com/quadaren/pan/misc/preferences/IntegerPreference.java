/*
 * Integer setting built from resource ids and appended to the caller's list. The first getValue
 * reads the store and caches the result until setNotLoaded clears the loaded flag, while setValue
 * updates the store and the cache at once.
 */
package com.quadaren.pan.misc.preferences;

import android.content.Context;

import com.quadaren.pan.misc.SettingsPreferences;

import java.util.List;

public class IntegerPreference extends APreference {

    private IntegerPreference(final String key, final String defaultValue, final SettingsPreferences settingsPreference) {
        super(key, defaultValue, settingsPreference);
    }

    public static IntegerPreference Create(final Context context, final int keyId, final int defaultValueId,
                                           final SettingsPreferences settingsPref, List<APreference> list) {
        IntegerPreference pref = new IntegerPreference(context.getResources().getString(keyId),
                context.getResources().getString(defaultValueId), settingsPref);
        list.add(pref);
        return pref;
    }

    public void setValue(final int value) {
        _settingsPreferences.setInt(_keyString, value);
        _value = value;
    }

    public int getValue() {
        if (!_loaded) {
            // The default text goes through Integer.parseInt before the read, so a non-numeric
            // default throws NumberFormatException even when a value is stored.
            _value = _settingsPreferences.getInt(_keyString, Integer.parseInt(_defaultString));
            _loaded = true;
        }
        return _value;
    }

    private int _value = 0;

}
