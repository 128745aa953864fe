/*
 * Static helpers that write messages and game records to the server connection, either directly or
 * as fire-and-forget RxJava work on the io scheduler. They also build the text key used to confirm
 * a request.
 */
package com.quadaren.pan.multiplayer;

import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.multiplayer.messages.GameMessage;
import com.quadaren.pan.multiplayer.messages.OnlineMessage;
import com.quadaren.pan.multiplayer.messages.SetupMessageToClient;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

public class MultiPlayerServiceHelper {

    /**
     * The work runs on subscription on an io thread; the caller does not wait for it.
     */
    public static void AddMessagesRecordAsync(final IServerConnections connections, final String addressTo, final OnlineMessage.EType type, final String info) {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(@NonNull CompletableEmitter e) throws Exception {
                AddMessagesRecord(connections, addressTo, type, info);
            }
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Wraps info in an OnlineMessage stamped with this device's address and does nothing without a
     * connection.
     */
    public static void AddMessagesRecord(IServerConnections connections, String addressTo, OnlineMessage.EType type, String info) {
        if(connections!=null)
            connections.addMessagesRecord(addressTo, new OnlineMessage(type, connections.getUserAddress(),info));
    }

    /**
     * Passes null as the first argument of addGamesRecord, with the host id and sequence number
     * that identify the record.
     */
    public static void AddGamesRecordAsync(final IServerConnections connections, final String hostId, final int seqId, final GameMessage gameMessage) {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(@NonNull CompletableEmitter e) throws Exception {
                connections.addGamesRecord(null, hostId, seqId, gameMessage);
            }
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Setup messages to a client are keyed by both the online type and the inner setup type. Any
     * other message is keyed by its online type alone.
     */
    public static String GetDataInfoForRequestConfirmation(OnlineMessage msg) {
        switch (msg.Type) {
            case SetupToClient:
                SetupMessageToClient clientMessage = JsonHelper.FromJson(msg.Data, SetupMessageToClient.class);
                return MultiPlayerServiceHelper.GetDataInfoForRequestConfirmation(msg.Type.toString(), clientMessage.Type.toString());
            default:
                return msg.Type.toString();
        }
    }

    /**
     * Joins the two types with a colon, for example "SetupToClient:" followed by the inner type
     * name.
     */
    public static String GetDataInfoForRequestConfirmation(String onlineType, String gamesType) {
        return onlineType + ":" + gamesType;
    }
}
