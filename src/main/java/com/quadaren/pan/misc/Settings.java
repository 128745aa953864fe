/*
 * Holds the app's settings as one shared instance. The constructor builds each typed preference
 * from a key and a default string resource, backed by the given SettingsPreferences. Each
 * preference registers in a list, so resetCache can mark them all unloaded. Initialize must run
 * before getInstance, which returns null until then. The instance also keeps screen scale factors,
 * set by setScales against reference resolutions and used by getScaledToFit, and reads version
 * numbers from integer resources.
 */
package com.quadaren.pan.misc;

import android.content.Context;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.preferences.APreference;
import com.quadaren.pan.misc.preferences.BooleanPreference;
import com.quadaren.pan.misc.preferences.IntegerPreference;
import com.quadaren.pan.misc.preferences.custom.GameDifficultyPreference;
import com.quadaren.pan.misc.preferences.custom.GameSpeedPreference;
import com.quadaren.pan.misc.preferences.custom.PlayersNamesPreference;
import com.quadaren.pan.misc.preferences.custom.ReversingSpadesPreference;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    /**
     * Single instance, created by the first Initialize call.
     */
    private static Settings _settings = null;

    /**
     * Every preference built in the constructor, walked by resetCache.
     */
    private List<APreference> _prefList = new ArrayList<>();
    /**
     * Kept for the life of the instance and used for the preference resources and the integer
     * resources read below.
     */
    private Context _context;

    /**
     * Backing storage handed to every preference and returned by getSettingsPreferences.
     */
    private SettingsPreferences _settingsPref;

    // List of preferences

    public GameSpeedPreference GameSpeed = null;
    public BooleanPreference AutoSort = null;
    public BooleanPreference SoundsEnabled = null;
    public PlayersNamesPreference PlayersNames = null;
    public GameDifficultyPreference GameDifficulty = null;
    public ReversingSpadesPreference ReversingSpades = null;
    public BooleanPreference ContinueWithoutPlayer = null;
    public BooleanPreference SortOrder = null;
    public IntegerPreference BackgroundIndex = null;
    public IntegerPreference LastVersionCode = null;
    public BooleanPreference SmartDiffQuestionAsked = null;
    public BooleanPreference RatedFlag = null;
    public IntegerPreference InterstitialCounter = null;
    public BooleanPreference NameConfirmed = null;

    /**
     * Ratios of the current screen size to the reference size; both stay 1.0 until setScales runs.
     */
    private float _scale_x = 1.0f;
    private float _scale_y = 1.0f;

    private Settings(Context context, SettingsPreferences settingsPref) {
        _context = context;
        _settingsPref = settingsPref;

        // Each preference registers itself in the preferences list
        GameSpeed = GameSpeedPreference.Create(_context, R.string.preferences_game_speed_key,
                R.string.preferences_game_speed_default, settingsPref, _prefList);
        AutoSort = BooleanPreference.Create(_context, R.string.preferences_auto_sort_key,
                R.string.preferences_auto_sort_default, settingsPref, _prefList);
        SoundsEnabled = BooleanPreference.Create(_context, R.string.preferences_sounds_enabled_key,
                R.string.preferences_sounds_enabled_default, settingsPref, _prefList);

        // Unlike the other preferences, this one takes four default name resources.
        PlayersNames = PlayersNamesPreference.Create(_context, R.string.preferences_players_names_key,
                R.string.players_names_default_1, R.string.players_names_default_2,
                R.string.players_names_default_3, R.string.players_names_default_4,
                settingsPref, _prefList);

        GameDifficulty = GameDifficultyPreference.Create(_context, R.string.preferences_game_difficulty_key,
                R.string.preferences_game_difficulty_default, settingsPref, _prefList);
        ReversingSpades = ReversingSpadesPreference.Create(_context, R.string.preferences_reversing_spades_key,
                R.string.preferences_reversing_spades_default, settingsPref, _prefList);
        ContinueWithoutPlayer = BooleanPreference.Create(_context, R.string.preferences_continue_without_player_key,
                R.string.preferences_continue_without_player_default, settingsPref, _prefList);

        SortOrder = BooleanPreference.Create(_context, R.string.preferences_sort_order_key,
                R.string.preferences_sort_order_default, settingsPref, _prefList);

        BackgroundIndex = IntegerPreference.Create(_context, R.string.preferences_background_index_key,
                R.string.preferences_background_index_default, settingsPref, _prefList);

        LastVersionCode = IntegerPreference.Create(_context, R.string.preferences_last_version_code_key,
                R.string.preferences_last_version_code_default, settingsPref, _prefList);

        SmartDiffQuestionAsked = BooleanPreference.Create(_context, R.string.preferences_smart_diff_q_asked_key,
                R.string.preferences_smart_diff_q_asked_default, settingsPref, _prefList);

        RatedFlag = BooleanPreference.Create(_context, R.string.preferences_rated_flag_key,
                R.string.preferences_rated_flag_default, settingsPref, _prefList);

        InterstitialCounter = IntegerPreference.Create(_context, R.string.preferences_interstitial_counter_key,
                R.string.preferences_interstitial_counter_default, settingsPref, _prefList);

        NameConfirmed = BooleanPreference.Create(_context, R.string.preferences_name_confirmed_key,
                R.string.preferences_name_confirmed_default, settingsPref, _prefList);

        UpgradeToCurrentVersion();
    }

    /**
     * Only the first call creates the instance; later calls ignore their arguments, even a
     * different context.
     */
    public static void Initialize(Context context, SettingsPreferences settingsPref) {
        if (_settings == null) {
            _settings = new Settings(context, settingsPref);
        }
    }

    public static Settings getInstance() {
        return _settings;
    }

    private void UpgradeToCurrentVersion() {
    }

    /**
     * Goes through _prefList, so it covers exactly the preferences created in the constructor.
     */
    public void resetCache() {
        for (APreference pref : _prefList) {
            pref.setNotLoaded();
        }
    }

    public SettingsPreferences getSettingsPreferences() {
        return _settingsPref;
    }

    /**
     * A width not greater than the height counts as portrait, so a square screen uses the portrait
     * reference.
     */
    public void setScales(float current_x, float current_y) {
        if (current_x <= current_y) {
            // Scales relative to the portrait reference resolution
            _scale_x = current_x / Constants.Development.SCREEN_SIZE_V_X;
            _scale_y = current_y / Constants.Development.SCREEN_SIZE_V_Y;
        } else {
            // Scales relative to the landscape reference resolution
            _scale_x = current_x / Constants.Development.SCREEN_SIZE_H_X;
            _scale_y = current_y / Constants.Development.SCREEN_SIZE_H_Y;
        }
    }

    /**
     * Uses the smaller of the two scales so a value scaled this way fits in both directions; with
     * scales 0.5 and 0.75, a value of 100 becomes 50.
     */
    public float getScaledToFit(float value) {
        return (_scale_x <= _scale_y) ? value * _scale_x : value * _scale_y;
    }

    /**
     * Read from the integer resource on each call rather than cached.
     */
    public int getMultiplayerVersion() {
        return _context.getResources().getInteger(R.integer.multiplayer_version);
    }

    public int getPanWhatsNewVersionCode() {
        return _context.getResources().getInteger(R.integer.pan_whatsnew_version_code);
    }
}
