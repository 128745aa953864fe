/*
 * Keeps the service's outgoing game and UI message queues and wakes local receivers through a
 * LocalBroadcastManager. Callers take the queues from the getters, and broadcastMessage puts the
 * text in the UI queue while the intent itself carries only an empty message extra.
 */
package com.quadaren.pan.multiplayer;

import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.messages.UIMessage;

public class ServiceBroadcaster {
    public static final String PAN_SERVICE_BROADCAST_RESULT = "com.quadaren.pan.multiplayer.PANService.RESULT";
    public static final String PAN_SERVICE_BROADCAST_MESSAGE = "com.quadaren.pan.multiplayer.PANService.MESSAGE";

    private final GameMessagesQueue _gameMessageQueue = new GameMessagesQueue();
    private final UIMessagesQueue _uiMessageQueue = new UIMessagesQueue();
    LocalBroadcastManager _broadcaster = null;

    public ServiceBroadcaster(Service service) {
        _broadcaster=LocalBroadcastManager.getInstance(service);
    }

    public GameMessagesQueue getGameMessagesQueue() {
        return _gameMessageQueue;
    }

    public UIMessagesQueue getUIMessagesQueue() { return _uiMessageQueue; }

    public void broadcastMessage(UIMessage.EType messageType, String message) {
        Tools.LogDebug("ServiceBroadcasting broadcastMessage [" + messageType + ":" + message + "]");

        // The message is queued before the intent goes out, so a receiver woken by the broadcast
        // already finds it in the UI queue.
        _uiMessageQueue.addUIMessage(new UIMessage(messageType, message));

        Intent intent = new Intent(PAN_SERVICE_BROADCAST_RESULT);
        intent.putExtra(PAN_SERVICE_BROADCAST_MESSAGE, "");
        _broadcaster.sendBroadcast(intent);
    }

}
