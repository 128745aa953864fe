/*
 * Plays the game's short sound effects through one shared SoundPool held in static fields. The
 * pool, and the map from each ESounds value to its loaded sound ID, are created on the first play
 * or playLooped call. release tears the pool down, and the next play builds it again. Every public
 * method locks _soundsLocker, and register is only called under that lock. Volume follows the
 * device's music stream, and sounds are skipped while the SoundsEnabled setting is off. One looped
 * stream is tracked at a time, so starting a new loop or calling stopLooped ends the previous one.
 */
package com.quadaren.pan.misc;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.quadaren.pan.R;

import java.util.HashMap;

public class SoundsHelper {
    // Game global sounds
    private static SoundPool _soundPool;
    /**
     * Sound IDs returned by SoundPool.load, keyed by effect; every ESounds value gets an entry in
     * register, so play never unboxes a missing key.
     */
    private static HashMap<ESounds, Integer> _soundPoolMap;

    // Use constants
    private static boolean _beginPlay = false;
    /**
     * Arguments for SoundPool.play: loop 0 plays once, -1 repeats until stopped, and a rate of 1.0
     * is normal speed.
     */
    private static int _priority = 1;
    private static int _no_loop = 0;
    private static int _infinite_loop = -1;
    private static float _normal_playback_rate = 1.0f;

    // Stream of the sound currently playing looped
    private static int _lastStreamId = 0;

    // Guards the access to the sound pool
    private static Object _soundsLocker = new Object();

    /**
     * One value per effect; register maps each to a raw resource.
     */
    public enum ESounds {
        SHUFFLE,
        DEAL,
        SELECT_ON,
        SELECT_OFF,
        THROW,
        THROW_MANY,
        TAKE,
        TAKE_MANY,
        TURNOVER,
        GAMEOVER,
        BUT_CLICK,
        DLGSLIDE_ON,
        DLGSLIDE_OFF,
        MPGAME_BEGINS,
        CONN_NEW_ROW
    }

    /**
     * Creates the sound pool and loads the sounds.
     * @param activityContext
     */
    private static void register(Context activityContext) {
        // Runs only when no pool exists, so after release a new pool and new sound IDs are built.
        if (_soundPool == null) {
            // SoundPool.Builder and AudioAttributes need API 21. Older devices use the deprecated
            // constructor; both allow 3 streams.
            if (Build.VERSION.SDK_INT >= 21 ) {
                AudioAttributes audioAttrib = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                SoundPool.Builder builder = new SoundPool.Builder();
                builder.setAudioAttributes(audioAttrib);
                builder.setMaxStreams(3);
                _soundPool = builder.build();
            }
            else {
                //noinspection deprecation
                _soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
            }

            // Each load call returns a sound ID straight away; its last argument is the load
            // priority.
            _soundPoolMap = new HashMap<>();
            _soundPoolMap.put(ESounds.SHUFFLE, _soundPool.load(activityContext, R.raw.sound_shuffle, 1));
            _soundPoolMap.put(ESounds.DEAL, _soundPool.load(activityContext, R.raw.sound_deal, 1));
            _soundPoolMap.put(ESounds.SELECT_ON, _soundPool.load(activityContext, R.raw.sound_select_on, 1));
            _soundPoolMap.put(ESounds.SELECT_OFF, _soundPool.load(activityContext, R.raw.sound_select_off, 1));
            _soundPoolMap.put(ESounds.THROW, _soundPool.load(activityContext, R.raw.sound_throw, 1));
            _soundPoolMap.put(ESounds.THROW_MANY, _soundPool.load(activityContext, R.raw.sound_throw_many, 1));
            _soundPoolMap.put(ESounds.TAKE, _soundPool.load(activityContext, R.raw.sound_take, 1));
            _soundPoolMap.put(ESounds.TAKE_MANY, _soundPool.load(activityContext, R.raw.sound_take_many, 1));
            _soundPoolMap.put(ESounds.TURNOVER, _soundPool.load(activityContext, R.raw.sound_turnover_win, 1));
            _soundPoolMap.put(ESounds.GAMEOVER, _soundPool.load(activityContext, R.raw.sound_gameover_win, 1));
            _soundPoolMap.put(ESounds.BUT_CLICK, _soundPool.load(activityContext, R.raw.sound_but_click, 1));
            _soundPoolMap.put(ESounds.DLGSLIDE_ON, _soundPool.load(activityContext, R.raw.sound_dlgslide_on, 1));
            _soundPoolMap.put(ESounds.DLGSLIDE_OFF, _soundPool.load(activityContext, R.raw.sound_dlgslide_off, 1));
            _soundPoolMap.put(ESounds.MPGAME_BEGINS, _soundPool.load(activityContext, R.raw.sound_dlgslide_off, 1));
            _soundPoolMap.put(ESounds.CONN_NEW_ROW, _soundPool.load(activityContext, R.raw.sound_conn_new_row, 1));
        }
    }

    /**
     * Stops the looped sound and releases the sound pool
     */
    public static void release() {
        // The loop is stopped first so the tracked stream ID is reset to 0. stopLooped takes the
        // same lock again, which Java allows for the thread that already holds it.
        synchronized (_soundsLocker) {
            if (_soundPool != null) {
                stopLooped();
            }

            if (_soundPool != null) {
                _soundPool.release();
                _soundPool = null;
            }
        }
    }

    /**
     * Play the short sound once
     *
     * @param context activity context needed if the sound is not already loaded
     * @param sound sound to play
     */
    public static void play(final Context context, ESounds sound) {
        synchronized (_soundsLocker) {
            // Checked on every call, so turning sounds off takes effect at once; Settings must
            // already be initialized.
            if (!Settings.getInstance().SoundsEnabled.getValue()) {
                return;
            }

            if (_soundPool == null) {
                register(context);
            }

            // The same volume is used for the left and right channels.
            float volume = getVolume(context);

            // A failing play call is only logged, so the caller carries on.
            try {
                _soundPool.play(_soundPoolMap.get(sound), volume, volume, _priority, _no_loop, _normal_playback_rate);
            }
            catch (Exception ex) {
                Tools.Log("Sounds play run - exception: " + ex.toString());
            }
        }
    }

    /**
     * Play the short sound looped
     *
     * @param context activity context needed if the sound is not already loaded
     * @param sound sound to play
     */
    public static void playLooped(final Context context, ESounds sound) {
        synchronized (_soundsLocker) {
            if (!Settings.getInstance().SoundsEnabled.getValue()) {
                return;
            }

            if (_soundPool == null) {
                register(context);
            }

            // Stops any earlier loop first, since only one loop stream ID is kept.
            stopLooped();

            float volume = getVolume(context);

            try {
                // The returned stream ID is kept for stopLooped; SoundPool returns 0 when playing
                // fails, which stopLooped treats as nothing playing.
                _lastStreamId = _soundPool.play(_soundPoolMap.get(sound), volume, volume, _priority, _infinite_loop, _normal_playback_rate);
            }
            catch (Exception ex) {
                Tools.Log("Sounds playLooped run - exception: " + ex.toString());
            }
        }
    }

    /**
     * Ratio of the current to the maximum music stream volume; for example, 7 of 15 gives about
     * 0.47.
     */
    private static float getVolume(final Context context) {
        // Getting the max / current stream volumes
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        return curVolume / maxVolume;
    }

    public static void stopLooped() {
        synchronized (_soundsLocker) {
            // A stream ID of 0 means no loop is being tracked.
            if (_soundPool != null && _lastStreamId != 0) {
                try {
                    _soundPool.stop(_lastStreamId);
                }
                catch (Exception ex) {
                    Tools.Log("Sounds play loop 0  - exception: " + ex.toString());
                }

                // Reset even when stop throws, so a later call does not retry the same stream.
                _lastStreamId = 0;
            }
        }
    }
}
