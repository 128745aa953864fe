/*
 * Shows the preference screen built from R.xml.settings and keeps the Settings singleton in step
 * with it. A change listener is registered only between onResume and onPause. The players' names
 * entry sends the current names to its dialog as JSON, and onDialogFragmentResult writes the
 * edited list back.
 */
package com.quadaren.pan.screens;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.util.Pair;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SettingsPreferences;
import com.quadaren.pan.models.PlayersNames;
import com.quadaren.pan.models.PlayersNamesItem;
import com.quadaren.pan.screens.dialogs.DialogsFactory;
import com.quadaren.pan.screens.dialogs.PlayersNamesDialog;

import java.util.ArrayList;

/**
 * Options screen over the default shared preferences, the store SettingsPreferences reads. Every
 * change clears the Settings cache; the players' names entry opens PlayersNamesDialog (105).
 */
public class SettingsActivity extends PreferenceActivity
        implements IDialogFragmentCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Does nothing when MainActivity has run first in this process.
        Settings.Initialize(getApplicationContext(), new SettingsPreferences(getApplicationContext()));
        addPreferencesFromResource(R.xml.settings);

        // The listener is looked up by the key string resource, so that key must match the one
        // used in R.xml.settings.
        findPreference(getString(R.string.preferences_players_names_key)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The stored names are turned into the drag-item list form and serialized,
                        // and the dialog reports its result through onDialogFragmentResult.
                        DialogsFactory.ShowPlayersNamesDialog(getFragmentManager(), JsonHelper.ToJson(
                                PlayersNames.ToDragItemArrayList(Settings.getInstance().PlayersNames.getValue())));
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so cache resets happen only while this screen is
        // in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Settings.getInstance().resetCache();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDialogFragmentResult(int id, Object data) {
        // Cancel reports null and leaves the names as they were.
        if (id == PlayersNamesDialog.DIALOG_FRAGMENT_ID && data != null) {
            // The cast takes data to be the drag-item list that FromDragItemArrayList turns back
            // into names.
            Settings.getInstance().PlayersNames.setValue(
                    PlayersNames.FromDragItemArrayList((ArrayList<Pair<Long, PlayersNamesItem>>) data));
            // Clears the cache directly, so later reads see the new names without relying on the
            // change listener.
            Settings.getInstance().resetCache();
        }
    }
}
