/*
 * Text setting created from resource ids and registered in the caller's list. getValue loads from
 * the store on first use and then serves the cached string, and setValue writes through to the
 * store and the cache.
 */
package com.quadaren.pan.misc.preferences;

import android.content.Context;

import com.quadaren.pan.misc.SettingsPreferences;

import java.util.List;

public class StringPreference extends APreference {

    private StringPreference(final String key, final String defaultValue, final SettingsPreferences settingsPreference) {
        super(key, defaultValue, settingsPreference);
    }

    public static StringPreference Create(final Context context, final int keyId, final int defaultValueId,
                                           final SettingsPreferences settingsPref, List<APreference> list) {
        StringPreference pref = new StringPreference(context.getResources().getString(keyId),
                context.getResources().getString(defaultValueId), settingsPref);
        list.add(pref);
        return pref;
    }

    public void setValue(final String value) {
        _settingsPreferences.setString(_keyString, value);
        _value = value;
    }

    public String getValue() {
        if (!_loaded) {
            // The default text is passed unchanged, so when no value is stored the resource string
            // becomes the cached value.
            _value = _settingsPreferences.getString(_keyString, _defaultString);
            _loaded = true;
        }
        return _value;
    }

    private String _value = "";

}
