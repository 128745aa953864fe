package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Stands in for the LiveQuery client (the LiveQuery client library is not served). It speaks the
 * Parse Server's LiveQuery websocket protocol over the OkHttp that parse-android brings: one
 * socket, opened by the first subscribe, "connect" with the SDK's application id, then one
 * "subscribe" per query (its class name and where-constraints). The server's create, enter,
 * update, leave and delete events reach the query's SubscriptionHandling as objects of the
 * registered subclass; a failed or closed socket fails every subscription, and the next
 * subscribe opens a new socket. Callbacks run on OkHttp's websocket thread.
 */
public class ParseLiveQueryClient {

    public static class Factory {
        public static ParseLiveQueryClient getClient(URI uri) {
            return new ParseLiveQueryClient(uri);
        }
    }

    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private final URI _uri;
    private final Map<Integer, SubscriptionHandling<?>> _subscriptions = new HashMap<>();
    private WebSocket _socket = null;
    private boolean _connected = false;
    private int _nextRequestId = 1;

    private ParseLiveQueryClient(URI uri) {
        _uri = uri;
    }

    public synchronized <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(query, _nextRequestId++);
        _subscriptions.put(handling.requestId, handling);
        if (_socket == null) {
            _socket = HTTP_CLIENT.newWebSocket(new Request.Builder().url(_uri.toString()).build(), new Listener());
        } else if (_connected) {
            sendSubscribe(handling);
        }
        return handling;
    }

    /**
     * Stops the events at once and reports the unsubscription before returning.
     */
    public <T extends ParseObject> void unsubscribe(ParseQuery<T> query, SubscriptionHandling<T> handling) {
        synchronized (this) {
            if (_subscriptions.remove(handling.requestId) == null) return;
            if (_connected) send(message("unsubscribe", handling.requestId));
        }
        handling.didUnsubscribe();
    }

    /**
     * Closes the socket; its subscriptions are dropped without callbacks.
     */
    public synchronized void disconnect() {
        // The library keeps its subscriptions across disconnect so that reconnect can resend them;
        // this stub drops them and has no reconnect.
        _subscriptions.clear();
        if (_socket != null) {
            WebSocket socket = _socket;
            _socket = null;
            _connected = false;
            socket.close(1000, null);
        }
    }

    private JSONObject message(String op, int requestId) {
        try {
            JSONObject json = new JSONObject().put("op", op);
            return requestId > 0 ? json.put("requestId", requestId) : json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(JSONObject json) {
        _socket.send(json.toString());
    }

    private void sendSubscribe(SubscriptionHandling<?> handling) {
        ParseQuery.State<?> state = handling.query.getBuilder().build();
        try {
            JSONObject query = new JSONObject()
                    .put("className", state.className())
                    .put("where", PointerEncoder.get().encode(state.constraints()));
            send(message("subscribe", handling.requestId).put("query", query));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void onMessage(WebSocket socket, JSONObject json) throws JSONException {
        SubscriptionHandling<?> handling;
        String op = json.getString("op");
        synchronized (this) {
            if (socket != _socket) return;
            if (op.equals("connected")) {
                _connected = true;
                for (SubscriptionHandling<?> h : _subscriptions.values()) sendSubscribe(h);
                return;
            }
            handling = _subscriptions.get(json.optInt("requestId"));
            if (op.equals("error") && handling != null) _subscriptions.remove(handling.requestId);
        }
        switch (op) {
            case "subscribed":
                if (handling != null) handling.didSubscribe();
                break;
            case "unsubscribed":
                // Ignored because unsubscribe already reported it; the library calls the
                // unsubscribe callbacks only when this reply arrives.
                break;
            case "error":
                LiveQueryException exception = new LiveQueryException("LiveQuery error " + json.optInt("code") + ": " + json.optString("error"));
                if (handling != null) handling.didFail(exception);
                else lost(socket, exception);
                break;
            default:
                if (handling != null) handling.didReceive(op, json.getJSONObject("object"));
                break;
        }
    }

    /**
     * The socket is gone: every subscription fails with the exception.
     */
    private void lost(WebSocket socket, LiveQueryException exception) {
        List<SubscriptionHandling<?>> failed;
        synchronized (this) {
            if (socket != _socket) return;
            _socket = null;
            _connected = false;
            failed = new ArrayList<>(_subscriptions.values());
            _subscriptions.clear();
        }
        socket.cancel();
        for (SubscriptionHandling<?> handling : failed) handling.didFail(exception);
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (ParseLiveQueryClient.this) {
                if (socket != _socket) return;
                try {
                    // The library's connect also carries the current user's session token; none is
                    // sent here.
                    JSONObject connect = message("connect", 0).put("applicationId", ParsePlugins.get().applicationId());
                    if (ParsePlugins.get().clientKey() != null) connect.put("clientKey", ParsePlugins.get().clientKey());
                    send(connect);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                ParseLiveQueryClient.this.onMessage(socket, new JSONObject(text));
            } catch (JSONException e) {
                lost(socket, new LiveQueryException("Bad LiveQuery message: " + text, e));
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            lost(socket, new LiveQueryException("LiveQuery socket closed: " + code + " " + reason));
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            lost(socket, new LiveQueryException("LiveQuery socket failed", t));
        }
    }
}
