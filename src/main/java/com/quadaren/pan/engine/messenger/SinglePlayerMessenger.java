/*
 * Messenger for a game on one device. The player list comes straight from Settings and every send
 * method does nothing, since there are no clients. Only game index 0 is human, and opponents count
 * as ready at once. An opponent move counts as received as soon as the engine configuration holds
 * a last move.
 */
package com.quadaren.pan.engine.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PlayersNames;

import java.util.List;

public class SinglePlayerMessenger extends ISingleAndHostMessenger {

    public PlayersNames getPlayerNames() {
        return Settings.getInstance().PlayersNames.getValue();
    }

    public void sendGameStartToClients() {
        // to be ignored
    }

    public void sendTurnStartToClients (List<Deck24> initDealSetup, int dealingPlayerGameIndex) {
        // to be ignored
    }

    public void sendRequestToClients (int nextPlayerIndex, boolean clockwise) {
        // to be ignored
    }

    public void sendTurnOverToClients () {
        // to be ignored
    }

    public void sendHostMoveToClients(MoveItem move) {
        // to be ignored
    }

    public void resendClientMoveToClients(int playerIndex, MoveItem move) {
        // to be ignored
    }

    // only the player at game index 0 is human
    public boolean isCPU(int gameIndex) {
        return gameIndex != 0;
    }

    public boolean wait4GameReadyOpponents(GameEngine engine) {
        // With no remote opponents there is nothing to wait for, so readiness is immediate.
        return true;
    }

    public boolean wait4OpponentMove(GameEngine engine) {
        // No queue is read; this only reports whether a move is already stored on the engine.
        return engine.getCfg().getLastMove() != null;
    }

    public SinglePlayerMessenger() {

    }

    // ### start Parcelable stuff
    public SinglePlayerMessenger(Parcel in) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The class has no fields, so nothing is written and the Parcel constructor reads nothing
     * back.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

    }

    public static final Parcelable.Creator<SinglePlayerMessenger> CREATOR
            = new Parcelable.Creator<SinglePlayerMessenger>() {
        @Override
        public SinglePlayerMessenger createFromParcel(Parcel in) {
            return new SinglePlayerMessenger(in);
        }

        @Override
        public SinglePlayerMessenger[] newArray(int size) {
            return new SinglePlayerMessenger[size];
        }
    };
}
