/*
 * Reversing spades setting saved as a numeric string: "0" DISABLED, "1" ENABLED, "2"
 * ENABLED_WITH_2PL. setValue converts the enum to its code and updates both the field and the
 * store. getValue reads the code from the store, falling back to the default text, and maps it
 * back to the enum.
 */
package com.quadaren.pan.misc.preferences.custom;

import android.content.Context;

import com.quadaren.pan.misc.SettingsPreferences;
import com.quadaren.pan.misc.preferences.APreference;

import java.util.List;

public class ReversingSpadesPreference extends APreference {

    public enum EReversingSpades {
        DISABLED,
        ENABLED,
        ENABLED_WITH_2PL
    }

    public static ReversingSpadesPreference Create(final Context context, final int keyId, final int defaultValueId,
                                                   final SettingsPreferences settingsPref, List<APreference> list) {
        ReversingSpadesPreference pref = new ReversingSpadesPreference(context.getResources().getString(keyId),
                context.getResources().getString(defaultValueId), settingsPref);
        list.add(pref);
        return pref;
    }

    public ReversingSpadesPreference(final String key, final String defaultValue, final SettingsPreferences settingsPreference) {
        super(key, defaultValue, settingsPreference);
    }

    public void setValue(final EReversingSpades value) {
        String strValue = "0"; // default
        // The codes here and in getValue must agree. Passing null makes the switch throw
        // NullPointerException before the store is touched.
        switch(value) {
            case DISABLED: strValue = "0"; break; // it should match key entries
            case ENABLED: strValue = "1"; break;  // it should match key entries
            case ENABLED_WITH_2PL: strValue = "2"; break;  // it should match key entries
        }
        _value = value;
        _settingsPreferences.setString(_keyString, strValue);
    }

    public EReversingSpades getValue() {
        if (!_loaded) {
            final String prefValue = _settingsPreferences.getString(_keyString, _defaultString);

            _value = EReversingSpades.DISABLED; // default
            // Non-numeric text makes parseInt throw NumberFormatException. A number outside 0 to
            // 2, such as 5, keeps the DISABLED assigned above.
            switch(Integer.parseInt(prefValue)) {
                case 0: _value = EReversingSpades.DISABLED; break; // it should match key entries
                case 1: _value = EReversingSpades.ENABLED; break;  // it should match key entries
                case 2: _value = EReversingSpades.ENABLED_WITH_2PL; break;  // it should match key entries
            }
        }
        return _value;
    }

    private EReversingSpades _value;

}
