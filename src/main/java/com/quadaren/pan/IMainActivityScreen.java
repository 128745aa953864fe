/*
 * Declares the callbacks the game engine and its effects use to reach the hosting screen: sound
 * playback, looped sound, button visibility, and the end-of-turn and ready notifications.
 */
package com.quadaren.pan;

import com.quadaren.pan.misc.SoundsHelper;

/**
 * What the engine and the effects ask of the screen that hosts the game.
 */
public interface IMainActivityScreen {
    void playSound(SoundsHelper.ESounds sound);
    void playSoundLooped(SoundsHelper.ESounds sound);
    void stopSoundLooped();
    void setSortButtonVisible(boolean visible);
    void setEyeButtonVisible(boolean visible);
    boolean areTurboButtonsVisible();
    void setTurboButtonsVisible(int visible);
    void showScoreboardOnTurnOver();
    void gameReadyCallback();
}
