/*
 * Host side of a multiplayer game: builds the player list from the host plus the connected,
 * selected clients. It publishes game start, deal, next-player requests, turn end and moves by
 * saving GameMessages through the bound service's host processor. Outgoing messages name players
 * by address, not game index, because each client rotates the list to sit at index 0 and resolves
 * addresses to its own indexes. Incoming client moves are read from the service's queue and stored
 * on the engine configuration when they come from the expected player. Every index parameter is a
 * position among the active players of the list that getPlayerNames caches.
 */
package com.quadaren.pan.engine.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.GameEngineHelper;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Settings;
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
import com.quadaren.pan.multiplayer.model.ServiceUserItem;

import java.util.ArrayList;
import java.util.List;

public class MultiPlayerServerMessenger extends ISingleAndHostMessenger {

    protected MultiPlayerService _boundService = null;
    protected PlayersNames _playersNames = null;
    protected Object _lockMsg = new Object();

    // Parcelable stuff
    public MultiPlayerServerMessenger(Parcel in) {
    }

    public MultiPlayerServerMessenger(MultiPlayerService boundService) {
        _boundService = boundService;
    }

    @Override
    public void sendGameStartToClients() {

        List<PlayersNamesMultiplayerItem> playersToSend = new ArrayList<>();

        int i;
        // only send Active players to clients ! ignore un-selected ones
        List<PlayersNamesItem> playersOfHost = getPlayerNames().getAllPlayers();
        // Only active seats are sent; clients drop inactive entries again on receipt.
        for (i = 0; i < playersOfHost.size(); i++) {
            PlayersNamesMultiplayerItem item = (PlayersNamesMultiplayerItem) playersOfHost.get(i);
            if (item.Active) playersToSend.add(item);
        }

        GameMessage gameMessage =
                new GameMessage(GameMessage.EType.GAMESTART, JsonHelper.ToJson(playersToSend));
        _boundService.getHostProcessor().saveGameMessageOnServer(gameMessage);
    }

    @Override
    public void sendTurnStartToClients(List<Deck24> initDealSetup, int dealingPlayerGameIndex) {

        // The index is the host's active index, but only the address is sent. DealingPlayerIndex
        // stays -1 for each client to fill in, and the cards go out in host order for clients to
        // rotate.
        PlayersNamesMultiplayerItem player =
                (PlayersNamesMultiplayerItem) getPlayerNames().getActivePlayers().get(dealingPlayerGameIndex);

        DealtCardsInfo dci = new DealtCardsInfo();
        dci.DealingPlayerAddress = player.Address;
        dci.DealingPlayerIndex = -1;
        dci.Cards = initDealSetup;

        GameMessage gameMessage =
            new GameMessage(GameMessage.EType.TURNSTART, JsonHelper.ToJson(dci));

        _boundService.getHostProcessor().saveGameMessageOnServer(gameMessage);
    }

    @Override
    public void sendRequestToClients(int nextPlayerGameIndex, boolean clockwise) {

        PlayersNamesMultiplayerItem player =
                (PlayersNamesMultiplayerItem) getPlayerNames().getActivePlayers().get(nextPlayerGameIndex);

        NextPlayerIndicator npi = new NextPlayerIndicator();

        npi.PlayerAddress = player.Address;
        npi.Clockwise = clockwise;

        GameMessage gameMessage =
                new GameMessage(GameMessage.EType.REQUEST, JsonHelper.ToJson(npi));
        _boundService.getHostProcessor().saveGameMessageOnServer(gameMessage);

    }

    @Override
    public void resendClientMoveToClients(int playerGameIndex, MoveItem move) {

        PlayersNamesMultiplayerItem player =
                (PlayersNamesMultiplayerItem) getPlayerNames().getActivePlayers().get(playerGameIndex);

        // Only moves of CPU seats are forwarded here; for a human seat this method sends nothing.
        if (player.IsCPU) {
            MoveInfo mi = new MoveInfo();

            mi.PlayerAddress = player.Address;
            mi.PlayerGameIndex = -1;
            mi.Move = move;

            GameMessage gameMessage =
                    new GameMessage(GameMessage.EType.MOVE, JsonHelper.ToJson(mi));
            _boundService.getHostProcessor().saveGameMessageOnServer(gameMessage);
        }
    }

    @Override
    public void sendHostMoveToClients(MoveItem move) {

        MoveInfo mi = new MoveInfo();

        // The host's own address names the sender, so clients resolve the host's move like any
        // other.
        mi.PlayerAddress = _boundService.getMyAddress();
        mi.PlayerGameIndex = -1;
        mi.Move = move;

        GameMessage gameMessage =
                new GameMessage(GameMessage.EType.MOVE, JsonHelper.ToJson(mi));
        _boundService.getHostProcessor().saveGameMessageOnServer(gameMessage);
    }

    @Override
    public void sendTurnOverToClients() {

        GameMessage gameMessage =
                new GameMessage(GameMessage.EType.TURNOVER, "");
        _boundService.getHostProcessor().saveGameMessageOnServer(gameMessage);
    }

    @Override
    public PlayersNames getPlayerNames() {
        synchronized (_lockMsg) {

            // Built on the first call and cached, so later client connections or selection changes
            // are not reflected.
            if (_playersNames == null) {

                List<PlayersNamesItem> playersNamesLocal =
                        Settings.getInstance().PlayersNames.getValue().getAllPlayers();

                Tools.Log("[getPlayerNames] playersNamesHost.size():" + playersNamesLocal.size());

                List<ServiceUserItem> clients =
                        JsonHelper.FromJson(_boundService.getHostProcessor().getClients(),
                                new TypeToken<List<ServiceUserItem>>(){});

                Tools.Log("[getPlayerNames] clients.size():" + clients.size());
                int i;
                for (i = 0; i < clients.size(); i++) {
                    Tools.Log(String.format("[getPlayerNames] client[%d]: %s, %s, cpu:%s [con:%s, sel:%s]",
                            i, clients.get(i).PlayerName, clients.get(i).Address, clients.get(i).IsCPU,
                            clients.get(i).Connected, clients.get(i).Selected));
                }

                List<PlayersNamesMultiplayerItem> players = new ArrayList<PlayersNamesMultiplayerItem>();

                // Host is always at position 0
                players.add(new PlayersNamesMultiplayerItem(true, playersNamesLocal.get(players.size()).FaceId,
                        _boundService.getMyPlayerName(), _boundService.getMyAddress(),
                        false));

                // now insert other selected clients
                for (i = 0; i < clients.size(); i++) {
                    ServiceUserItem client = clients.get(i);
                    // Only connected and selected clients get a seat, in the host processor's
                    // order. Each seat takes the FaceId of the local settings entry at its own
                    // position, so the first selected client gets the face at index 1 and the
                    // second gets index 2. The settings list needs at least as many entries as
                    // seats, or get throws.
                    if (client.Connected && client.Selected) {
                        players.add(new PlayersNamesMultiplayerItem(client.Selected,
                                playersNamesLocal.get(players.size()).FaceId,
                                client.PlayerName, client.Address, client.IsCPU));
                    }
                }

                GameEngineHelper.IncludeDummyMultiPlayers(players);

                _playersNames = new PlayersNames();
                for (i = 0; i < players.size(); i++) {
                    _playersNames.getAllPlayers().add(players.get(i));
                }
            }

            return _playersNames;
        }
    }

    @Override
    public boolean isCPU(int gameIndex) {
        // gameIndex counts active players only.
        List<PlayersNamesItem> listActive = getPlayerNames().getActivePlayers();

        return ((PlayersNamesMultiplayerItem)listActive.get(gameIndex)).IsCPU;
    }

    @Override
    public boolean wait4GameReadyOpponents(GameEngine engine) {
        return _boundService.getHostProcessor().isGameStartConfirmed();
    }

    @Override
    public boolean wait4OpponentMove(GameEngine engine) {

        // Reads the queue only while no move is stored, so one call consumes at most one message
        // and never overwrites a stored move.
        if (engine.getCfg().getLastMove() == null) {

            GameMessage gm = _boundService.getGameMessagesQueue().getFirstGameMessage();
            if (gm != null) {

                // Removed before the type check, so a move from the wrong sender is dropped rather
                // than retried.
                _boundService.getGameMessagesQueue().removeFirstGameMessage();

                if (gm.Type == GameMessage.EType.MOVE) {

                    MoveInfo moveInfo = JsonHelper.FromJson(gm.Data, MoveInfo.class);

                    int senderGameIndex = getGameIndexByAddress(moveInfo.PlayerAddress);
                    int expectedGameIndex = engine.getCfg().getCurrentGameIndex();

                    if (senderGameIndex == expectedGameIndex) {
                        engine.getCfg().setLastMove(moveInfo.Move);
                    } else {
                        // The move is discarded, the method returns false, and the next call reads
                        // the following message.
                        Tools.Log(String.format("Host Received Move data from not expected Opponent [expected: %d, given: %d]",
                                expectedGameIndex, senderGameIndex));
                    }

                } else {
                    Tools.LogAndThrowRuntimeException("Invalid GameMessage type [" + gm.Type + "]. Expected [MOVE].");
                }


            }
        }

        return engine.getCfg().getLastMove() != null;
    }

    private int getGameIndexByAddress(String address) {

        List<PlayersNamesItem> activePlayers = getPlayerNames().getActivePlayers();
        int i;
        for (i = 0; i < activePlayers.size(); i++) {
            PlayersNamesMultiplayerItem player = (PlayersNamesMultiplayerItem) activePlayers.get(i);
            // Entries with a null Address are skipped rather than compared; -1 means no active
            // player has this address.
            if (player.Address != null && player.Address.equals(address)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * No state is written or read back; a recreated instance has no bound service.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

    }

    public static final Parcelable.Creator<MultiPlayerServerMessenger> CREATOR
            = new Parcelable.Creator<MultiPlayerServerMessenger>() {
        @Override
        public MultiPlayerServerMessenger createFromParcel(Parcel in) {
            return new MultiPlayerServerMessenger(in);
        }

        @Override
        public MultiPlayerServerMessenger[] newArray(int size) {
            return new MultiPlayerServerMessenger[size];
        }
    };
}
