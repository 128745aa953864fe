/*
 * Subscribes to "Messages" rows addressed to one user and hands new or changed rows to a callback.
 * StartLiveQuery registers the handlers once. The static query field marks an active subscription
 * and is cleared by StopLiveQuery, by a reported error and by an unsubscribe answer for the
 * current query, after which StartLiveQuery can subscribe again.
 */
package com.quadaren.pan.multiplayer.parseserver.data;

import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseMessage;
import com.parse.LiveQueryException;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseQuery;
import com.parse.SubscriptionHandling;

public class MessagesHelper {

    public interface Callback {
        void onTriggerCalled(ParseMessage parseMessage);
        void onError(LiveQueryException exception);
    }

    private static ParseQuery<ParseMessage> _subscriptionQuery = null;
    private static SubscriptionHandling<ParseMessage> _subscriptionHandler = null;
    /**
     * Held while forwarding events, so calls to onTriggerCalled never overlap.
     */
    private static final Object _locker = new Object();

    public static void StartLiveQuery(ParseLiveQueryClient liveQueryClient, final String userId, final Callback callback) {
        // A second call while subscribed is ignored, even for a different user id, so the first
        // user's messages keep flowing to the first callback.
        if (_subscriptionQuery != null) return;

        _subscriptionQuery = ParseQuery.getQuery(ParseMessage.class);
        _subscriptionQuery.whereEqualTo(ParseMessage.ColumnAddressTo, userId);

        _subscriptionHandler = liveQueryClient.subscribe(_subscriptionQuery);

        _subscriptionHandler.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseMessage>() {
            @Override
            public void onEvents(ParseQuery<ParseMessage> query, SubscriptionHandling.Event event, ParseMessage parseMessage) {
                synchronized (_locker) {
                    Tools.Log("[LIVEQUERY MESSAGES] onEvents: [event: " + event.toString() + "]");
                    // DELETE, ENTER and LEAVE are logged and dropped, so only rows created or
                    // updated while addressed to this user reach the callback.
                    if (event == SubscriptionHandling.Event.CREATE || event == SubscriptionHandling.Event.UPDATE) {
                        callback.onTriggerCalled(parseMessage);
                    }
                }
            }
        });

        _subscriptionHandler.handleError(new SubscriptionHandling.HandleErrorCallback<ParseMessage>() {
            @Override
            public void onError(ParseQuery<ParseMessage> query, LiveQueryException exception) {
                Tools.Log("[LIVEQUERY MESSAGES] onError: " + query.toString() + " [error: " + exception.toString() + "]");
                // Both fields are cleared before the callback runs, so onError may call
                // StartLiveQuery again.
                _subscriptionQuery = null;
                _subscriptionHandler = null;
                callback.onError(exception);
            }
        });

        _subscriptionHandler.handleSubscribe(new SubscriptionHandling.HandleSubscribeCallback<ParseMessage>() {
            @Override
            public void onSubscribe(ParseQuery<ParseMessage> query) {
                Tools.Log("[LIVEQUERY MESSAGES] onSubscribe: " + query.toString());
            }
        });

        _subscriptionHandler.handleUnsubscribe(new SubscriptionHandling.HandleUnsubscribeCallback<ParseMessage>() {
            @Override
            public void onUnsubscribe(final ParseQuery<ParseMessage> query) {
                Tools.Log("[LIVEQUERY MESSAGES] onUnsubscribe: " + query.toString());
                // A late answer for an earlier subscription leaves the current one alone.
                if (query == _subscriptionQuery) {
                    _subscriptionQuery = null;
                    _subscriptionHandler = null;
                }
            }
        });
    }

    public static void StopLiveQuery(ParseLiveQueryClient liveQueryClient) {
        if (_subscriptionQuery != null) {
            // The fields are cleared at once instead of waiting for onUnsubscribe, whose identity
            // check then finds no match and leaves any newer subscription alone.
            liveQueryClient.unsubscribe(_subscriptionQuery, _subscriptionHandler);
            _subscriptionQuery = null;
            _subscriptionHandler = null;
        }
    }
}
