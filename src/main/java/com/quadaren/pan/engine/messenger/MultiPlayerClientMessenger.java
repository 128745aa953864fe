/*
 * Client side of a multiplayer game: sends this device's moves to the host and turns the host's
 * queued messages (game start, deal, next-player request, turn over, move) into data the local
 * engine can use. Each wait4 method peeks once at the head of the bound service's message queue
 * and consumes the message only if its type is expected at that point. If the queue is empty it
 * returns a null or sentinel result instead of blocking. The host names players by address, and
 * this class rotates the player list so the local player sits at index 0, then maps every received
 * address to an index in that rotated list. Later lookups depend on the list that
 * wait4PlayersNames builds.
 */
package com.quadaren.pan.engine.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.GameEngineHelper;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.DealtCardsInfo;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.MoveInfo;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.NextPlayerIndicator;
import com.quadaren.pan.models.PlayersNames;
import com.quadaren.pan.models.PlayersNamesItem;
import com.quadaren.pan.models.PlayersNamesMultiplayerItem;
import com.quadaren.pan.multiplayer.MultiPlayerService;
import com.quadaren.pan.multiplayer.messages.GameMessage;

import java.util.ArrayList;
import java.util.List;

public class MultiPlayerClientMessenger implements Parcelable {

    protected MultiPlayerService _boundService = null;
    protected PlayersNames _playersNames = null;
    /**
     * Guards the queue peek-and-remove steps and _playersNames. Java monitors are reentrant, so
     * wait4DealtCards can call wait4PlayersNames while already holding this lock.
     */
    protected Object _lockMsg = new Object();

    /**
     * Active players in the order the host sent them, before rotation; wait4DealtCards uses it to
     * find this device's host-side position.
     */
    private List<PlayersNamesMultiplayerItem> _hostSideListOfPlayers = new ArrayList<>();

    // Parcelable stuff
    public MultiPlayerClientMessenger(Parcel in) {

    }

    public MultiPlayerClientMessenger(MultiPlayerService boundService) {
        _boundService = boundService;
    }

    public void sendMoveToHost(MoveItem move) {
        MoveInfo mi = new MoveInfo();

        mi.PlayerAddress = _boundService.getMyAddress();
        // The index is left at -1 because indexes differ per device; the host resolves the sender
        // from PlayerAddress.
        mi.PlayerGameIndex = -1;
        mi.Move = move;

        _boundService.getClientProcessor().sendGameMessageToHost(
                new GameMessage(GameMessage.EType.MOVE, JsonHelper.ToJson(mi))
        );
    }

    public PlayersNames getPlayersNames() {
        synchronized (_lockMsg) {
            return _playersNames;
        }
    }

    /**
     * Consumes a GAMESTART message at the queue head and builds the local player list. With an
     * empty queue it returns the list built earlier, which is null before the first GAMESTART. Any
     * other type at the head is passed to Tools.LogAndThrowRuntimeException.
     */
    public PlayersNames wait4PlayersNames() {

        synchronized (_lockMsg) {

            GameMessage gm = _boundService.getGameMessagesQueue().getFirstGameMessage();
            if (gm != null) {
                if (gm.Type == GameMessage.EType.GAMESTART) {

                    _boundService.getGameMessagesQueue().removeFirstGameMessage();

                    List<PlayersNamesMultiplayerItem> playersReceived =
                            JsonHelper.FromJson(gm.Data, new TypeToken<List<PlayersNamesMultiplayerItem>>(){});

                    // ### take out inactive players, if still here
                    int i;

                    // Walks backwards so removing an entry does not shift entries still to be
                    // checked.
                    for (i = playersReceived.size() - 1; i >= 0; i--) {
                        if (!playersReceived.get(i).Active) {
                            playersReceived.remove(i);
                        }
                    }

                    // at this point we should get a List of Active players

                    // Rotate players so that the current player is always in position 0 in the list

                    // keep a copy of original List (this is a shallow copy)
                    _hostSideListOfPlayers.clear();

                    // Copied before the rotation below reorders playersReceived.
                    for (i = 0; i < playersReceived.size(); i++) {
                        _hostSideListOfPlayers.add(playersReceived.get(i));
                    }

                    int myIndex = -1;
                    String myAddress = _boundService.getMyAddress();

                    for (i = 0; i < playersReceived.size(); i++) {
                        if (playersReceived.get(i).Address.equals(myAddress)) {
                            myIndex = i;
                            break;
                        }
                    }

                    // The host's list must contain this device's address, or no rotation could put
                    // it at index 0.
                    if (myIndex < 0) {
                        throw new RuntimeException("No current player present on the list");
                    }

                    // Rotates left myIndex times, keeping seating order. For example, host list
                    // [H, A, B] with this device B at 2 becomes [A, B, H], then [B, H, A].
                    for (i = 0; i < (myIndex); i ++) {
                        PlayersNamesMultiplayerItem item = playersReceived.get(0);
                        playersReceived.remove(0);
                        playersReceived.add(item);
                    }

                    GameEngineHelper.IncludeDummyMultiPlayers(playersReceived);

                    _playersNames = new PlayersNames();
                    for (i = 0; i < playersReceived.size(); i++) {
                        _playersNames.getAllPlayers().add(playersReceived.get(i));
                    }
                } else {
                    Tools.LogAndThrowRuntimeException("Invalid GameMessage type [" + gm.Type
                            + "]. Expected [GAMESTART].");
                }
            }

            return _playersNames;
        }
    }

    /**
     * Returns the deal once a TURNSTART is at the head, with DealingPlayerIndex converted to the
     * local index and Cards rotated into local order. Returns null when the queue is empty or when
     * a GAMESTART was consumed instead.
     */
    public DealtCardsInfo wait4DealtCards() {

        synchronized (_lockMsg) {

            DealtCardsInfo dealInfo = null;

            GameMessage gm = _boundService.getGameMessagesQueue().getFirstGameMessage();
            if (gm != null) {
                switch (gm.Type) {
                    // A GAMESTART still at the head goes to wait4PlayersNames, and this call
                    // returns null so the deal is read on a later call.
                    case GAMESTART:
                        // ### cards not received yet but we might need to update PlayerNames eventually
                        wait4PlayersNames();
                        break;
                    case TURNSTART:
                        _boundService.getGameMessagesQueue().removeFirstGameMessage();

                        dealInfo = JsonHelper.FromJson(gm.Data, DealtCardsInfo.class);

                        // ### Get Game Index by Address previously received

                        dealInfo.DealingPlayerIndex = getGameIndexByAddress(dealInfo.DealingPlayerAddress);

                        // here we have to see which player aka game index "I" am in the host side Players List
                        // (NOT IN THE current Re-Sorted list!!)
                        // then rotate the Dealt cards so the 0<nd> card will be dealt as the first one to "me"

                        int currPlayerIndexHostList = -1;
                        int i;

                        for (i = 0; i < _hostSideListOfPlayers.size(); i++) {
                            if (_hostSideListOfPlayers.get(i).Address.equals(_boundService.getMyAddress())) {
                                currPlayerIndexHostList = i;
                                break;
                            }
                        }

                        // rotate the dealt decks by our position on the "Host side"

                        for (i = 0; i < currPlayerIndexHostList; i++) {
                            // Same left rotation as the player list, so decks line up with local
                            // indexes. With this device at host index 2, decks [d0, d1, d2] become
                            // [d2, d0, d1]. If the address is absent the index stays -1 and
                            // nothing rotates.
                            Deck24 deck = dealInfo.Cards.get(0);
                            dealInfo.Cards.remove(0);
                            dealInfo.Cards.add(deck);
                        }

                        break;
                    default:
                        Tools.LogAndThrowRuntimeException("Invalid GameMessage type [" + gm.Type
                                + "]. Expected [GAMESTART or TURNSTART].");
                        break;
                }
            }

            return dealInfo;

        }
    }

    /**
     * Fills the caller's object instead of returning one. PlayerGameIndex stays -100 when the
     * queue is empty and becomes -1 on TURNOVER, leaving Clockwise untouched. Otherwise it holds
     * the requested player's local index, with the direction taken from the message.
     */
    public void wait4WhatNext(NextPlayerIndicator nextPlayerIndicator) {

        synchronized (_lockMsg) {

            nextPlayerIndicator.PlayerGameIndex = -100;

            GameMessage gm = _boundService.getGameMessagesQueue().getFirstGameMessage();
            if (gm != null) {
                switch (gm.Type) {
                    case REQUEST:
                        _boundService.getGameMessagesQueue().removeFirstGameMessage();

                        NextPlayerIndicator npi = JsonHelper.FromJson(gm.Data, NextPlayerIndicator.class);

                        nextPlayerIndicator.PlayerGameIndex = getGameIndexByAddress(npi.PlayerAddress);
                        nextPlayerIndicator.Clockwise = npi.Clockwise;

                        break;
                    case TURNOVER:
                        _boundService.getGameMessagesQueue().removeFirstGameMessage();

                        nextPlayerIndicator.PlayerGameIndex = -1;
                        break;
                    default:
                        Tools.LogAndThrowRuntimeException("Invalid GameMessage type [" + gm.Type
                                + "]. Expected [REQUEST or TURNOVER].");
                        break;
                }
            }
        }
    }

    /**
     * Returns a move only if it comes from the player at the engine's current game index, and null
     * when the queue is empty. Another message type, or a move from another player, goes to
     * Tools.LogAndThrowRuntimeException.
     */
    public MoveItem wait4OpponentMove(GameEngine engine) {
        synchronized (_lockMsg) {

            MoveItem move = null;

            GameMessage gm = _boundService.getGameMessagesQueue().getFirstGameMessage();
            if (gm != null) {
                if (gm.Type == GameMessage.EType.MOVE) {
                    _boundService.getGameMessagesQueue().removeFirstGameMessage();

                    MoveInfo mi = JsonHelper.FromJson(gm.Data, MoveInfo.class);

                    // ### Get Game Index by Address received previously
                    mi.PlayerGameIndex = getGameIndexByAddress(mi.PlayerAddress);

                    int expectedGameIndex = engine.getCfg().getCurrentGameIndex();

                    if (mi.PlayerGameIndex != expectedGameIndex) {
                        Tools.LogAndThrowRuntimeException(String.format("Client Received Move data from not expected Opponent [expected: %d, given: %d]",
                                expectedGameIndex, mi.PlayerGameIndex));
                    }

                    move = mi.Move;
                } else {
                    Tools.LogAndThrowRuntimeException("Invalid GameMessage type [" + gm.Type + "]. Expected [MOVE].");
                }
            }

            return move;

        }
    }

    /**
     * Position among the active players of the rotated local list, which is the index the engine
     * uses; -1 when no active player has the address.
     */
    private int getGameIndexByAddress(String address) {

        int gameIndex = -1;

        List<PlayersNamesItem> activePlayers = getPlayersNames().getActivePlayers();
        int i;
        for (i = 0; i < activePlayers.size(); i++) {
            PlayersNamesMultiplayerItem player = (PlayersNamesMultiplayerItem) activePlayers.get(i);
            if (player.Address.equals(address)) {
                gameIndex = i;
                break;
            }
        }

        return gameIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, and the Parcel constructor reads nothing, so a recreated instance has no
     * bound service or player list.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

    }

    public static final Parcelable.Creator<MultiPlayerClientMessenger> CREATOR
            = new Parcelable.Creator<MultiPlayerClientMessenger>() {
        @Override
        public MultiPlayerClientMessenger createFromParcel(Parcel in) {
            return new MultiPlayerClientMessenger(in);
        }

        @Override
        public MultiPlayerClientMessenger[] newArray(int size) {
            return new MultiPlayerClientMessenger[size];
        }
    };
}
