/*
 * Stand-in for the OpenTok video SDK: a session. Sessions with the same id in this process form
 * one call: a stream one of them publishes is received by the others. Listeners are called on
 * the main thread in the SDK's order.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            // The context is dropped here and the session never reaches a server, while the SDK
            // builds a session that uses the context and connects to the OpenTok service.
            return new Session(apiKey, sessionId);
        }
    }

    // The app calls from its own threads too (a publisher destroyed on a stream's thread), as the
    // SDK allows, so the call's lists are safe to change from any thread.
    private static final Map<String, List<Session>> CALLS = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private final String sessionId;
    private SessionListener listener;
    private boolean connected;
    private final List<Stream> streams = new CopyOnWriteArrayList<>();
    private final List<SubscriberKit> subscribers = new CopyOnWriteArrayList<>();

    private Session(String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    /** A token is valid for the session it was made for: "T1==" followed by the session id. */
    public void connect(final String token) {
        main.post(() -> {
            // Credentials are only compared with each other on the device here, while the SDK
            // sends them to the OpenTok service, which accepts or rejects them.
            if (apiKey == null || apiKey.isEmpty() || sessionId == null || sessionId.isEmpty()
                    || token == null || !token.startsWith("T1==" + sessionId)) {
                listener.onError(this, new OpentokError("Invalid session credentials"));
                return;
            }
            connected = true;
            List<Session> call = others();
            CALLS.computeIfAbsent(sessionId, k -> new CopyOnWriteArrayList<>()).add(this);
            listener.onConnected(this);
            for (Session other : call) {
                for (Stream stream : new ArrayList<>(other.streams)) {
                    listener.onStreamReceived(this, stream);
                }
            }
        });
    }

    public void publish(final PublisherKit publisher) {
        main.post(() -> {
            if (!connected) {
                if (publisher.listener != null) {
                    publisher.listener.onError(publisher, new OpentokError("Session is not connected"));
                }
                return;
            }
            Stream stream = new Stream(this, publisher);
            streams.add(stream);
            publisher.startSending(stream);
            if (publisher.listener != null) {
                publisher.listener.onStreamCreated(publisher, stream);
            }
            for (Session other : others()) {
                other.listener.onStreamReceived(other, stream);
            }
        });
    }

    public void subscribe(final SubscriberKit subscriber) {
        main.post(() -> {
            if (!connected) {
                return;
            }
            subscribers.add(subscriber);
            subscriber.getStream().subscribers.add(subscriber);
            subscriber.start();
            if (subscriber.listener != null) {
                subscriber.listener.onConnected(subscriber);
            }
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        subscriber.stop();
        subscriber.getStream().subscribers.remove(subscriber);
        subscribers.remove(subscriber);
    }

    public void disconnect() {
        main.post(() -> {
            if (!connected) {
                return;
            }
            for (Stream stream : new ArrayList<>(streams)) {
                removeStream(stream);
            }
            for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
                unsubscribe(subscriber);
                if (subscriber.listener != null) {
                    subscriber.listener.onDisconnected(subscriber);
                }
            }
            connected = false;
            CALLS.get(sessionId).remove(this);
            listener.onDisconnected(this);
        });
    }

    void removeStream(Stream stream) {
        if (!streams.remove(stream)) {
            return;
        }
        stream.publisher.stopSending();
        if (stream.publisher.listener != null) {
            stream.publisher.listener.onStreamDestroyed(stream.publisher, stream);
        }
        for (SubscriberKit subscriber : stream.subscribers) {
            subscriber.stop();
        }
        for (Session other : others()) {
            other.listener.onStreamDropped(other, stream);
        }
    }

    private List<Session> others() {
        List<Session> call = new ArrayList<>(CALLS.getOrDefault(sessionId, new ArrayList<>()));
        call.remove(this);
        return call;
    }
}
