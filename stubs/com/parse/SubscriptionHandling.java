package com.parse;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the LiveQuery client's subscription (the LiveQuery client library is not served):
 * one query subscribed through ParseLiveQueryClient and the callbacks its events go to.
 */
public class SubscriptionHandling<T extends ParseObject> {

    public enum Event {
        CREATE,
        ENTER,
        UPDATE,
        LEAVE,
        DELETE
    }

    public interface HandleEventCallback<T extends ParseObject> {
        void onEvent(ParseQuery<T> query, T object);
    }

    public interface HandleEventsCallback<T extends ParseObject> {
        void onEvents(ParseQuery<T> query, Event event, T object);
    }

    public interface HandleErrorCallback<T extends ParseObject> {
        void onError(ParseQuery<T> query, LiveQueryException exception);
    }

    public interface HandleSubscribeCallback<T extends ParseObject> {
        void onSubscribe(ParseQuery<T> query);
    }

    public interface HandleUnsubscribeCallback<T extends ParseObject> {
        void onUnsubscribe(ParseQuery<T> query);
    }

    final ParseQuery<T> query;
    final int requestId;
    private final List<HandleEventsCallback<T>> _eventsCallbacks = new CopyOnWriteArrayList<>();
    private final List<HandleErrorCallback<T>> _errorCallbacks = new CopyOnWriteArrayList<>();
    private final List<HandleSubscribeCallback<T>> _subscribeCallbacks = new CopyOnWriteArrayList<>();
    private final List<HandleUnsubscribeCallback<T>> _unsubscribeCallbacks = new CopyOnWriteArrayList<>();

    SubscriptionHandling(ParseQuery<T> query, int requestId) {
        this.query = query;
        this.requestId = requestId;
    }

    public SubscriptionHandling<T> handleEvents(HandleEventsCallback<T> callback) {
        _eventsCallbacks.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleEvent(final Event event, final HandleEventCallback<T> callback) {
        return handleEvents(new HandleEventsCallback<T>() {
            @Override
            public void onEvents(ParseQuery<T> query, Event e, T object) {
                if (e == event) callback.onEvent(query, object);
            }
        });
    }

    public SubscriptionHandling<T> handleError(HandleErrorCallback<T> callback) {
        _errorCallbacks.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleSubscribe(HandleSubscribeCallback<T> callback) {
        _subscribeCallbacks.add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleUnsubscribe(HandleUnsubscribeCallback<T> callback) {
        _unsubscribeCallbacks.add(callback);
        return this;
    }

    /**
     * op is the server's event name (create, enter, update, leave, delete) and json the row in
     * the REST form, which the SDK turns into the registered subclass.
     */
    void didReceive(String op, JSONObject json) {
        Event event = Event.valueOf(op.toUpperCase(Locale.ROOT));
        T object = ParseObject.fromJSON(json, query.getClassName(), ParseDecoder.get());
        for (HandleEventsCallback<T> callback : _eventsCallbacks) callback.onEvents(query, event, object);
    }

    void didFail(LiveQueryException exception) {
        for (HandleErrorCallback<T> callback : _errorCallbacks) callback.onError(query, exception);
    }

    void didSubscribe() {
        for (HandleSubscribeCallback<T> callback : _subscribeCallbacks) callback.onSubscribe(query);
    }

    void didUnsubscribe() {
        for (HandleUnsubscribeCallback<T> callback : _unsubscribeCallbacks) callback.onUnsubscribe(query);
    }
}
