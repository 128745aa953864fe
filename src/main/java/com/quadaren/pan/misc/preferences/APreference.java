/*
 * Common base for typed settings: it holds a store key, a default kept as text, the shared
 * SettingsPreferences store and a loaded flag that subclasses use to cache the value they read.
 */
package com.quadaren.pan.misc.preferences;

import com.quadaren.pan.misc.SettingsPreferences;

public abstract class APreference {

    public APreference(final String key, final String defaultValue, final SettingsPreferences settingsPreference) {
        _keyString = key;
        _defaultString = defaultValue;
        _settingsPreferences = settingsPreference;
    }

    public boolean isLoaded() { return _loaded; }
    public void setNotLoaded() { _loaded = false; }

    public String getKeyName() { return _keyString; }

    protected boolean _loaded = false;
    protected String _keyString = "";
    protected String _defaultString = "";
    protected SettingsPreferences _settingsPreferences;

}
