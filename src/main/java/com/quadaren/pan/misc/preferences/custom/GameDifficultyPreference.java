/*
 * Difficulty setting stored as a numeric string, "0" for NEWBIE and "1" for SMART. setValue maps
 * the enum to that code, sets the field and then writes the string to the store. getValue reads
 * the code back, falling back to the default resource text when nothing is stored, and maps it to
 * the enum.
 */
package com.quadaren.pan.misc.preferences.custom;

import android.content.Context;

import com.quadaren.pan.misc.SettingsPreferences;
import com.quadaren.pan.misc.preferences.APreference;

import java.util.List;

public class GameDifficultyPreference extends APreference {

    public enum EGameDifficulty {
        NEWBIE,
        SMART
    }

    public static GameDifficultyPreference Create(final Context context, final int keyId, final int defaultValueId,
                                                  final SettingsPreferences settingsPref, List<APreference> list) {
        GameDifficultyPreference pref = new GameDifficultyPreference(context.getResources().getString(keyId),
                context.getResources().getString(defaultValueId), settingsPref);
        list.add(pref);
        return pref;
    }

    public GameDifficultyPreference(final String key, final String defaultValue, final SettingsPreferences settingsPreference) {
        super(key, defaultValue, settingsPreference);
    }

    public void setValue(final EGameDifficulty value) {
        String strValue = "0"; // default
        // A null value makes this switch throw NullPointerException before anything is written.
        switch(value) {
            case NEWBIE: strValue = "0"; break; // it should match key entries
            case SMART: strValue = "1"; break;  // it should match key entries
        }
        _value = value;
        _settingsPreferences.setString(_keyString, strValue);
    }

    public EGameDifficulty getValue() {
        if (!_loaded) {
            final String prefValue = _settingsPreferences.getString(_keyString, _defaultString);

            _value = EGameDifficulty.NEWBIE; // default
            // The stored or default text must be an integer, or parseInt throws
            // NumberFormatException. A number other than 0 or 1, such as 7, keeps the NEWBIE
            // assigned above.
            switch(Integer.parseInt(prefValue)) {
                case 0: _value = EGameDifficulty.NEWBIE; break; // it should match key entries
                case 1: _value = EGameDifficulty.SMART; break;  // it should match key entries
            }
        }
        return _value;
    }

    private EGameDifficulty _value;

}
