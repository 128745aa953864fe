/*
 * Keeps at most one live-query subscription to "Games" rows of one host and passes created or
 * updated rows to a caller's callback. StartLiveQuery builds the query, subscribes it and
 * registers the handlers, and StopLiveQuery unsubscribes. The static query and handler are shared
 * by both methods and by the handlers. A non-null query means a subscription is in place. The
 * error, unsubscribe and stop paths set both fields back to null, so a later StartLiveQuery can
 * subscribe again.
 */
package com.quadaren.pan.multiplayer.parseserver.data;

import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseGame;
import com.parse.LiveQueryException;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseQuery;
import com.parse.SubscriptionHandling;

public class GamesHelper {

    public interface Callback {
        void onTriggerCalled(ParseGame parseGame);
        void onError(LiveQueryException exception);
    }

    /**
     * While this is non-null, StartLiveQuery returns early, so a second call with a different host
     * id keeps the first subscription and its callback.
     */
    private static ParseQuery<ParseGame> _subscriptionQuery = null;
    private static SubscriptionHandling<ParseGame> _subscriptionHandler = null;
    /**
     * Held while forwarding events, so calls to the callback for CREATE and UPDATE never overlap,
     * even when they arrive on different threads.
     */
    private static final Object _locker = new Object();

    public static void StartLiveQuery(ParseLiveQueryClient liveQueryClient, final String hostId, final String myUserId, final GamesHelper.Callback callback) {
        if (_subscriptionQuery != null) return;

        _subscriptionQuery = ParseQuery.getQuery(ParseGame.class);
        _subscriptionQuery.whereEqualTo(ParseGame.ColumnHostId, hostId);
        // Leaves out rows this user created, so the user's own writes to the game are not
        // delivered back to them.
        _subscriptionQuery.whereNotEqualTo(ParseGame.ColumnCreateById, myUserId);

        _subscriptionHandler = liveQueryClient.subscribe(_subscriptionQuery);

        // Only CREATE and UPDATE get handlers; DELETE, ENTER and LEAVE events reach no callback.
        _subscriptionHandler.handleEvent(SubscriptionHandling.Event.CREATE, new SubscriptionHandling.HandleEventCallback<ParseGame>() {
            @Override
            public void onEvent(ParseQuery<ParseGame> query, ParseGame parseGame) {
                synchronized (_locker) {
                    Tools.Log("[LIVEQUERY GAMES] onEvents: [event: CREATE]");
                    callback.onTriggerCalled(parseGame);
                }
            }
        });

        _subscriptionHandler.handleEvent(SubscriptionHandling.Event.UPDATE, new SubscriptionHandling.HandleEventCallback<ParseGame>() {
            @Override
            public void onEvent(ParseQuery<ParseGame> query, ParseGame parseGame) {
                synchronized (_locker) {
                    Tools.Log("[LIVEQUERY GAMES] onEvents: [event: UPDATE]");
                    callback.onTriggerCalled(parseGame);
                }
            }
        });

        _subscriptionHandler.handleError(new SubscriptionHandling.HandleErrorCallback<ParseGame>() {
            @Override
            public void onError(ParseQuery<ParseGame> query, LiveQueryException exception) {
                Tools.Log("[LIVEQUERY MESSAGES] onError: " + query.toString() + " [error: " + exception.toString() + "]");
                // Both fields are cleared before the callback runs, so the caller may call
                // StartLiveQuery again from inside onError.
                _subscriptionQuery = null;
                _subscriptionHandler = null;
                callback.onError(exception);
            }
        });

        _subscriptionHandler.handleSubscribe(new SubscriptionHandling.HandleSubscribeCallback<ParseGame>() {
            @Override
            public void onSubscribe(ParseQuery<ParseGame> query) {
                Tools.Log("[LIVEQUERY MESSAGES] onSubscribe: " + query.toString());
            }
        });

        _subscriptionHandler.handleUnsubscribe(new SubscriptionHandling.HandleUnsubscribeCallback<ParseGame>() {
            @Override
            public void onUnsubscribe(final ParseQuery<ParseGame> query) {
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
            // The stored handler is passed along with the query, and the fields are cleared at
            // once rather than waiting for onUnsubscribe, whose identity check then finds no
            // match.
            liveQueryClient.unsubscribe(_subscriptionQuery, _subscriptionHandler);
            _subscriptionQuery = null;
            _subscriptionHandler = null;
        }
    }
}
