/*
 * Game speed setting read as a numeric string code, "0" for SLOW and "1" for FAST, and cached
 * after the first getValue. getAnimationSpeedValue turns the setting into a float taken from a
 * Constants.SpeedOfObject entry. A turbo flag that lives only in this object, and is never written
 * to the store, overrides the stored speed.
 */
package com.quadaren.pan.misc.preferences.custom;

import android.content.Context;

import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.SettingsPreferences;
import com.quadaren.pan.misc.preferences.APreference;

import java.util.List;

public class GameSpeedPreference extends APreference {

    public GameSpeedPreference(final String key, final String defaultValue, final SettingsPreferences settingsPreference) {
        super(key, defaultValue, settingsPreference);
    }

    public static GameSpeedPreference Create(final Context context, final int keyId, final int defaultValueId,
                                             final SettingsPreferences settingsPref, List<APreference> list) {
        GameSpeedPreference pref = new GameSpeedPreference(context.getResources().getString(keyId),
                context.getResources().getString(defaultValueId), settingsPref);
        list.add(pref);
        return pref;
    }

    public enum EGameSpeed {
        SLOW,
        FAST
    }

    public EGameSpeed getValue() {
        if (!_loaded) {
            final String prefValue = _settingsPreferences.getString(_keyString, _defaultString);

            _value = EGameSpeed.SLOW; // default
            // parseInt throws NumberFormatException on non-numeric text. Any other number, such as
            // 2, leaves SLOW.
            switch(Integer.parseInt(prefValue)) {
                case 0: _value = EGameSpeed.SLOW; break; // it should match key entries
                case 1: _value = EGameSpeed.FAST; break;  // it should match key entries
            }
            _loaded = true;
        }

        return _value;
    }

    public void setTurboEnabled(boolean turbo) {
        _turboEnabled = turbo;
    }
    public boolean getTurboEnabled() { return _turboEnabled; }

    public float getAnimationSpeedValue(final Constants.SpeedOfObject speedOfObject) {
        // With turbo on, turboValue is returned without reading the setting. Otherwise SLOW gives
        // slowValue and FAST gives fastValue.
        if (!_turboEnabled) {
            switch (getValue()) {
                case SLOW: {
                    return speedOfObject.slowValue;
                }
                case FAST: {
                    return speedOfObject.fastValue;
                }
            }
            // Both enum values return above, so this line meets the compiler's need for a return
            // after the switch.
            return speedOfObject.slowValue;
        } else {
            return speedOfObject.turboValue;
        }
    }

    private EGameSpeed _value;
    private boolean _turboEnabled = false;
}
