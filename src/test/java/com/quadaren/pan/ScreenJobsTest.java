/*
 * Drives MainActivity through PanHost to check what the screen's buttons, keys, recreation, ads,
 * billing and sounds do to the running GameEngine. Each test begins with start, which writes
 * preferences so the start dialogs stay shut and then waits for a dealt, unpaused game. click,
 * answer and host.touch then act as the user would, and each lets the host run so posted work and
 * animations catch up. A game counts as unchanged while engine.getCfg returns the same object, and
 * as restarted when it returns a new one. GameEngine is process-wide and the host is closed after
 * every test, so each test builds its own game from scratch.
 */
package com.quadaren.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.PanHost;
import com.quadaren.pan.engine.Player;
import com.quadaren.pan.engine.states.GameStateManager;
import com.quadaren.pan.helpers.AdsHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.multiplayer.MultiPlayerService;
import com.quadaren.pan.screens.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Jobs 4, 5, 6, 9, 11-13: the screen's buttons, keys, recreation, ads, billing and sounds. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private PanHost host;

    @After
    public void close() {
        // The null check keeps a test that failed before creating its host from hiding that
        // failure behind a NullPointerException here.
        if (host != null) host.close();
    }

    /** A start past the what's-new and name dialogs, waiting for the dealt, running game. */
    private GameEngine start(boolean sounds) {
        Context app = RuntimeEnvironment.getApplication();
        // Storing the current what's-new version code and a confirmed name keeps both start
        // dialogs from opening; commit writes synchronously, so the activity built next already
        // reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.preferences_last_version_code_key),
                        app.getResources().getInteger(R.integer.pan_whatsnew_version_code))
                .putBoolean(app.getString(R.string.preferences_name_confirmed_key), true)
                .putBoolean(app.getString(R.string.preferences_sounds_enabled_key), sounds).commit();
        host = new PanHost();
        // Waits up to 30 s; compareTo follows the enum's declaration order, so any state from
        // PLAYER_SELECTING on counts as dealt.
        assertTrue(host.runUntil(() -> GameEngine.getInstance() != null && !GameEngine.getInstance().isPausedGame()
                && GameEngine.getInstance().getCurrentState().compareTo(GameStateManager.EState.PLAYER_SELECTING) >= 0, 30000));
        return GameEngine.getInstance();
    }

    private void click(int id) {
        host.activity.findViewById(id).performClick();
        // Running the host for 100 ms lets the click's posted work, such as a dialog commit or a
        // pause, take effect before the test reads any state.
        host.runFor(100);
    }

    private boolean open(String tag) {
        return host.activity.getFragmentManager().findFragmentByTag(tag) != null;
    }

    private void answer(String tag, int button) {
        // Dialog fragments are committed asynchronously, so the tag is awaited before the button
        // is looked up; the cast holds only for dialogs built as support AlertDialogs.
        assertTrue(host.runUntil(() -> open(tag), 10000));
        DialogFragment f = (DialogFragment) host.activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
        host.runFor(100);
    }

    private boolean resumed(GameEngine engine) {
        // Resuming can wait on a dialog's dismissal and the host's loop, so this polls for up to
        // 10 s instead of checking once.
        return host.runUntil(() -> !engine.isPausedGame(), 10000);
    }

    @Test
    public void newGameDialog_closeReturns_singleRestarts_multiOpensTheLobby() {
        GameEngine engine = start(true);
        // The configurator is kept by identity: the same object after an action means the game
        // went on, and a new one means it restarted.
        Object game = engine.getCfg();
        click(R.id.button_widget_start);
        assertTrue(host.runUntil(() -> open("NewGameDialog"), 10000) && engine.isPausedGame());
        // Closing the new-game dialog must only unpause the game, so the configurator stays the
        // same object.
        host.touch(host.find(R.id.button_new_game_close));
        assertTrue(resumed(engine));
        assertSame(game, engine.getCfg());

        click(R.id.button_widget_start);
        host.touch(host.find(R.id.button_new_game_single));
        assertTrue(resumed(engine));
        assertNotSame(game, engine.getCfg());

        // the multiplayer stop confirmation's answers: "F" returns to the game, "T1" a new single game
        game = engine.getCfg();
        // The game is paused first, as it would be under the confirmation, so resumed can show
        // that the answer itself unpaused it.
        engine.pauseGame();
        host.activity.onDialogFragmentResult(115, "F1");
        assertTrue(resumed(engine));
        assertSame(game, engine.getCfg());
        engine.pauseGame();
        host.activity.onDialogFragmentResult(115, "T1");
        assertTrue(resumed(engine));
        assertNotSame(game, engine.getCfg());

        // the dialog opens even when bindService refuses the lobby's service (LobbyTest runs it)
        shadowOf(host.activity.getApplication()).declareComponentUnbindable(
                new ComponentName(host.activity, MultiPlayerService.class));
        click(R.id.button_widget_start);
        host.touch(host.find(R.id.button_new_game_multi));
        assertTrue(host.runUntil(() -> open("ConnectionsDialog"), 10000));
    }

    @Test
    public void rulesDialog_closeResumesTheGame() {
        GameEngine engine = start(true);
        click(R.id.button_widget_rules);
        assertTrue(host.runUntil(() -> open("RulesDialog"), 10000) && engine.isPausedGame());
        host.touch(host.find(R.id.button_rules_close));
        assertTrue(resumed(engine));
        // Resuming can happen before the fragment is removed, so the dismissal is awaited
        // separately.
        assertTrue(host.runUntil(() -> !open("RulesDialog"), 10000));
    }

    /** Options and back: MainActivity stops while SettingsActivity runs, then gets request 201's result. */
    private void options(String difficulty) {
        click(R.id.button_widget_options);
        // getNextStartedActivityForResult pops the intent the shadow recorded, so the request code
        // and the target can be checked before any activity is built.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(201, started.requestCode);
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // MainActivity is paused and stopped before SettingsActivity is built, the lifecycle order
        // Android uses when one activity covers another.
        host.controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        // A null argument leaves the difficulty preference untouched, which tests the path where
        // returning from the options must not restart the game.
        if (difficulty != null) {
            ((ListPreference) settings.findPreference(settings.getString(R.string.preferences_game_difficulty_key))).setValue(difficulty);
        }
        settings.finish();
        // restart, then receiveResult, then resume keeps the platform's order, so the result
        // arrives before the activity resumes with the new settings.
        host.controller.restart();
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        host.controller.resume();
    }

    @Test
    public void options_restartOnlyWhenTheDifficultyChanged() {
        GameEngine engine = start(true);
        Object game = engine.getCfg();
        options(null);
        assertTrue(resumed(engine));
        assertSame(game, engine.getCfg());

        // Any value that differs from the stored difficulty must restart the game; the assertions
        // then expect a new configurator in GAME_STARTING.
        options("1");
        assertTrue(resumed(engine));
        assertNotSame(game, engine.getCfg());
        assertEquals(GameStateManager.EState.GAME_STARTING, engine.getCurrentState());
    }

    private boolean key(int code) {
        // onKeyDown is called directly, so its return value shows whether the activity consumed
        // the key.
        return host.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void backAsksToExit_noResumes_yesFinishes_volumeKeysConsumed() {
        GameEngine engine = start(false);
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 leaves room in both directions: each volume key must move STREAM_MUSIC by
        // exactly one step, so 5 becomes 6 and then goes back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A key the activity does not handle must return false, so the system can still act on it.
        assertFalse(key(KeyEvent.KEYCODE_A));

        assertTrue(key(KeyEvent.KEYCODE_BACK));
        // Back pauses the game at once, before the exit confirmation is even shown.
        assertTrue(engine.isPausedGame());
        answer("EXIT_CONFIRMATION_DLG_FRAG_TAG", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(resumed(engine));
        assertFalse(host.activity.isFinishing());

        assertTrue(key(KeyEvent.KEYCODE_BACK));
        answer("EXIT_CONFIRMATION_DLG_FRAG_TAG", DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.activity.isFinishing());
        // Confirming the exit tears the engine down and leaves no GameEngine instance behind.
        assertNull(GameEngine.getInstance());
    }

    private static List<Byte> cards(GameEngine engine) {
        // Each hand is followed by -1, so the same cards split differently between players compare
        // unequal; for the hands [TD] and [] the list is TD, -1, -1.
        List<Byte> cards = new ArrayList<>();
        for (Player player : engine.getAllPlayers()) {
            for (CardBitmap card : player.getFan().getCards()) cards.add(card.getCard());
            cards.add((byte) -1);
        }
        return cards;
    }

    @Test
    public void recreationInANewProcess_restoresTheParcelledGame() {
        GameEngine engine = start(false);
        // Waiting for MAIN_PLAYER_MOVE_AWAITING makes the saved state hold a dealt hand in the
        // middle of a turn; the wait may take up to 60 s of host time.
        assertTrue(host.runUntil(() -> engine.getCurrentState() == GameStateManager.EState.MAIN_PLAYER_MOVE_AWAITING, 60000));
        host.controller.pause();
        Bundle saved = new Bundle();
        // The state is saved after pause and before stop, the same place a stopped activity's
        // state comes from.
        host.controller.saveInstanceState(saved).stop();
        // written out at once, as Android does when it keeps the state of a stopped activity
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        // Rewinding to position 0 lets readBundle read back what writeBundle has just written.
        parcel.setDataPosition(0);
        // Closing the host drops the old activity, so the new one can learn the game only from the
        // parcel.
        host.close();
        // The first engine's hands become the reference that the restored game must match card for
        // card and seat for seat.
        List<Byte> dealt = cards(engine);

        // MainActivity's class loader is passed so the bundle's own parcelable classes can be
        // unmarshalled for the new activity.
        host = new PanHost(parcel.readBundle(MainActivity.class.getClassLoader()));
        GameEngine restored = GameEngine.getInstance();
        // A different engine object shows that the game was rebuilt from the parcel and not
        // carried over in the static instance.
        assertNotSame(engine, restored);
        // On a restore the splash is hidden at once, before the game resumes.
        assertEquals(View.GONE, host.activity.findViewById(R.id.splash_view).getVisibility());
        assertTrue(resumed(restored));
        // The extra second lets the restored game's setup animations finish before the hands are
        // compared.
        host.runFor(1000);
        assertEquals(dealt, cards(restored));
        assertEquals(GameStateManager.EState.MAIN_PLAYER_MOVE_AWAITING, restored.getCurrentState());
    }

    @Test
    public void ads_onWithoutStore_bannerGoneWhenDisabled_consumeTurnsThemOn() {
        GameEngine engine = start(false);
        // The ads state stays UNKNOWN until the billing query ends; no store answers here, so the
        // query fails and ads turn on.
        assertTrue(host.runUntil(() -> AdsHelper.getAdsState() != AdsHelper.EAdsState.UNKNOWN, 10000));
        assertEquals(AdsHelper.EAdsState.ENABLED, AdsHelper.getAdsState());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.adView).getVisibility());

        // the state an owned no-ads product leaves; the failed query lets checkBilling run again
        AdsHelper.setAdsState(AdsHelper.EAdsState.DISABLED);
        // With the state already DISABLED, checkBilling takes the ad layout out of the view tree,
        // so both lookups return null and not views set to GONE.
        host.activity.checkBilling();
        assertNull(host.activity.findViewById(R.id.adViewLayout));
        assertNull(host.activity.findViewById(R.id.adView));

        View consume = host.activity.findViewById(R.id.button_widget_consume_purchase);
        // The consume button is made visible by hand before it is clicked, so that the test can
        // later see consuming hide it again.
        consume.setVisibility(View.VISIBLE);
        click(R.id.button_widget_consume_purchase);
        answer("CONSUME_INAPP_DLG_FRAG_TAG", DialogInterface.BUTTON_POSITIVE);
        // Confirming the consume turns ads back on, hides the button and unpauses the game that
        // the dialog had paused.
        assertEquals(AdsHelper.EAdsState.ENABLED, AdsHelper.getAdsState());
        assertEquals(View.GONE, consume.getVisibility());
        assertTrue(resumed(engine));
    }

    private static SoundPool soundPool() throws ReflectiveOperationException {
        // _soundPool is a private static field, read by reflection so the test can tell whether
        // SoundsHelper ever built a pool; get(null) works because the field is static.
        java.lang.reflect.Field pool = SoundsHelper.class.getDeclaredField("_soundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(null);
    }

    @Test
    public void soundsOff_nothingPlays_on_aClickPlays() throws ReflectiveOperationException {
        GameEngine engine = start(false);
        click(R.id.button_widget_rules);
        host.touch(host.find(R.id.button_rules_close));
        assertTrue(resumed(engine));
        // With sounds off from the start, opening and closing a dialog must not even create the
        // pool.
        assertNull("no pool, nothing played", soundPool());

        // Turning the setting on at run time is enough: the next click builds the pool and plays
        // the click sound, which the SoundPool shadow records.
        Settings.getInstance().SoundsEnabled.setValue(true);
        click(R.id.button_widget_rules);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.sound_but_click));
    }
}
