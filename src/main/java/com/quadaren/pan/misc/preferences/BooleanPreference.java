/*
 * Boolean setting. Create resolves the key and default text from resource ids, builds the object
 * and appends it to the caller's list. getValue reads the store once and caches the result, and
 * setValue writes to the store and the cache together.
 */
package com.quadaren.pan.misc.preferences;

import android.content.Context;

import com.quadaren.pan.misc.SettingsPreferences;

import java.util.List;

public class BooleanPreference extends APreference {

    private BooleanPreference(final String key, final String defaultValue, final SettingsPreferences settingsPreference) {
        super(key, defaultValue, settingsPreference);
    }

    public static BooleanPreference Create(final Context context, final int keyId, final int defaultValueId,
                                           final SettingsPreferences settingsPref, List<APreference> list) {
        BooleanPreference pref = new BooleanPreference(context.getResources().getString(keyId),
                context.getResources().getString(defaultValueId), settingsPref);
        list.add(pref);
        return pref;
    }

    public void setValue(final boolean value) {
        _settingsPreferences.setBoolean(_keyString, value);
        _value = value;
    }

    public boolean getValue() {
        if (!_loaded) {
            // The default text goes through Boolean.parseBoolean, so any text other than true,
            // ignoring case, gives false.
            _value = _settingsPreferences.getBoolean(_keyString, Boolean.parseBoolean(_defaultString));
            _loaded = true;
        }
        return _value;
    }

    private boolean _value = false;

}
