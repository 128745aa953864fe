/*
 * Player names setting kept in the store as JSON text through JsonHelper. Create builds a default
 * PlayersNames with four enabled entries taken from four string resources, serializes it as the
 * default text, then registers the preference in the caller's list. getValue deserializes the
 * stored or default JSON once and caches the object. setValue replaces the cache and writes its
 * JSON.
 */
package com.quadaren.pan.misc.preferences.custom;

import android.content.Context;

import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.SettingsPreferences;
import com.quadaren.pan.misc.preferences.APreference;
import com.quadaren.pan.models.PlayersNames;
import com.quadaren.pan.models.PlayersNamesItem;

import java.util.List;

public class PlayersNamesPreference extends APreference {

    private PlayersNamesPreference(final String key, final String defaultValue, final SettingsPreferences settingsPreference) {
        super(key, defaultValue, settingsPreference);
    }

    public static PlayersNamesPreference Create(final Context context, final int keyId, final int defaultValueId1,
                                                final int defaultValueId2, final int defaultValueId3,
                                                final int defaultValueId4, final SettingsPreferences settingsPref,
                                                List<APreference> list) {

        PlayersNames pnDefault = new PlayersNames();
        List<PlayersNamesItem> listPn = pnDefault.getAllPlayers();
        // Entries are numbered 0 to 3 in the order of the four default resource ids, and each is
        // marked true.
        listPn.add(new PlayersNamesItem(true, 0, context.getResources().getString(defaultValueId1)));
        listPn.add(new PlayersNamesItem(true, 1, context.getResources().getString(defaultValueId2)));
        listPn.add(new PlayersNamesItem(true, 2, context.getResources().getString(defaultValueId3)));
        listPn.add(new PlayersNamesItem(true, 3, context.getResources().getString(defaultValueId4)));

        String json = JsonHelper.ToJson(pnDefault);
        // If serialization yields the text null, a real null is kept as the default instead of
        // that four-letter string.
        if (json.equals("null")) json = null;

        PlayersNamesPreference pref = new PlayersNamesPreference(context.getResources().getString(keyId),
                json, settingsPref);
        list.add(pref);
        return pref;
    }

    public void setValue(PlayersNames playersNames) {
        _value = playersNames;
        final String json = JsonHelper.ToJson(_value);
        _settingsPreferences.setString(_keyString, json);
    }

    public PlayersNames getValue() {
        if (!_loaded) {
            final String json = _settingsPreferences.getString(_keyString, _defaultString);
            _value = JsonHelper.FromJson(json, PlayersNames.class);
            _loaded = true;
        }
        // Callers get the cached instance itself, so changes they make to it reach the store only
        // when setValue is called.
        return _value;
    }

    private PlayersNames _value = null;

}
