/*
 * Declares the messaging operations the game engine calls when it runs a game alone or as the
 * multiplayer host. They cover reading the player list and CPU seats, broadcasting game start,
 * deal, next-player request, turn end and moves, and asking whether opponents are ready or have
 * moved. The two wait4 methods return a boolean rather than data.
 */
package com.quadaren.pan.engine.messenger;

import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PlayersNames;

import java.util.List;

public abstract class ISingleAndHostMessenger implements Parcelable {

    public abstract PlayersNames getPlayerNames();
    public abstract boolean isCPU (int gameIndex);

    public abstract void sendGameStartToClients();
    public abstract void sendTurnStartToClients (List<Deck24> initDealSetup, int dealingPlayerGameIndex);
    public abstract void sendRequestToClients (int nextPlayerGameIndex, boolean clockwise);
    public abstract void sendTurnOverToClients ();
    public abstract void sendHostMoveToClients(MoveItem move);
    public abstract void resendClientMoveToClients(int playerGameIndex, MoveItem receivedMove);

    public abstract boolean wait4GameReadyOpponents(GameEngine engine);
    public abstract boolean wait4OpponentMove(GameEngine engine);

}
