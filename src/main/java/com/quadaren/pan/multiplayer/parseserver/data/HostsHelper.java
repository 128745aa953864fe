/*
 * Watches and queries "Hosts" rows of one version on the Parse server. StartLiveQuery keeps at
 * most one subscription, held in the static query and handler fields, and forwards every event
 * kind, with its type, to the callback. The error and unsubscribe handlers and StopLiveQuery reset
 * those fields, so a later start can subscribe again. GetAllValidHosts and DeleteFromHosts are
 * separate blocking calls that run a query on the calling thread and throw ParseException on
 * failure.
 */
package com.quadaren.pan.multiplayer.parseserver.data;

import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseHost;
import com.parse.LiveQueryException;
import com.parse.ParseException;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseQuery;
import com.parse.SubscriptionHandling;

import java.util.List;

public class HostsHelper {

    public interface Callback {
        void onTriggerCalled(SubscriptionHandling.Event event, ParseHost parseHost);
        void onError(LiveQueryException exception);
    }

    private static ParseQuery<ParseHost> _subscriptionQuery = null;
    private static SubscriptionHandling<ParseHost> _subscriptionHandler = null;
    /**
     * Held while forwarding events, so the callback handles one host event at a time.
     */
    private static final Object _locker = new Object();

    public static void StartLiveQuery(ParseLiveQueryClient liveQueryClient, final int version, final HostsHelper.Callback callback) {
        // Returns at once while a subscription exists, even if the requested version differs from
        // the one being watched.
        if (_subscriptionQuery != null) return;

        _subscriptionQuery = ParseQuery.getQuery(ParseHost.class);
        _subscriptionQuery.whereEqualTo(ParseHost.ColumnVersion, version);

        _subscriptionHandler = liveQueryClient.subscribe(_subscriptionQuery);

        // handleEvents delivers every event kind, so the callback must tell CREATE, UPDATE,
        // DELETE, ENTER and LEAVE apart by its event argument.
        _subscriptionHandler.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseHost>() {
            @Override
            public void onEvents(ParseQuery<ParseHost> query, SubscriptionHandling.Event event, ParseHost parseHost) {
                synchronized (_locker) {
                    Tools.Log("[LIVEQUERY HOSTS] onEvents: [event: " + event.toString() + "]");
                    callback.onTriggerCalled(event, parseHost);
                }
            }
        });

        _subscriptionHandler.handleError(new SubscriptionHandling.HandleErrorCallback<ParseHost>() {
            @Override
            public void onError(ParseQuery<ParseHost> query, LiveQueryException exception) {
                Tools.Log("[LIVEQUERY HOSTS] onError: " + query.toString() + " [error: " + exception.toString() + "]");
                // Both fields are cleared before the callback runs, so the caller may restart the
                // subscription from inside onError.
                _subscriptionQuery = null;
                _subscriptionHandler = null;
                callback.onError(exception);
            }
        });

        _subscriptionHandler.handleSubscribe(new SubscriptionHandling.HandleSubscribeCallback<ParseHost>() {
            @Override
            public void onSubscribe(ParseQuery<ParseHost> query) {
                Tools.Log("[LIVEQUERY HOSTS] onSubscribe: " + query.toString());
            }
        });

        _subscriptionHandler.handleUnsubscribe(new SubscriptionHandling.HandleUnsubscribeCallback<ParseHost>() {
            @Override
            public void onUnsubscribe(final ParseQuery<ParseHost> query) {
                Tools.Log("[LIVEQUERY HOSTS] onUnsubscribe: " + query.toString());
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
            // The fields are cleared right away, so the later onUnsubscribe answer finds no
            // matching query and changes nothing.
            liveQueryClient.unsubscribe(_subscriptionQuery, _subscriptionHandler);
            _subscriptionQuery = null;
            _subscriptionHandler = null;
        }
    }

    /**
     * Fetches in one request the hosts whose version equals the argument; for version 3, hosts
     * stored with 2 or 4 are left out.
     */
    public static List<ParseHost> GetAllValidHosts(int version) throws ParseException {
        ParseQuery<ParseHost> query = ParseQuery.getQuery(ParseHost.class);
        query.whereEqualTo(ParseHost.ColumnVersion, version);

        return query.find();
    }

    public static void DeleteFromHosts(String hostId) throws ParseException {
        ParseQuery<ParseHost> query = ParseQuery.getQuery(ParseHost.class);
        query.whereEqualTo(ParseHost.ColumnHostId, hostId);

        // Finds every row carrying the host id and deletes them all, so duplicate rows for one
        // host go together; this takes two server round trips.
        ParseHost.deleteAll(query.find());
    }
}
