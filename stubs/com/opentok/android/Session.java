// Stand-in for the video-call SDK (its served build needs Android-only native libraries and its
// service cannot be reached): a plain stand-in. Sessions with the same session id meet in-process.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session joins the others of its session id on connect; what one publishes, the others
 * receive. Listeners are called on the main thread.
 */
public class Session {
    private static final Map<String, List<Session>> rooms = new HashMap<>();

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public static class SessionOptions {
        public boolean useTextureViews() {
            return false;
        }
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and API key are ignored here, as is the token in connect, so no credentials
         * are checked and onError is never called, unlike the real SDK.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Builder sessionOptions(SessionOptions options) {
            return this;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private final String sessionId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Stream> published = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private SessionListener listener;
    private boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        List<Stream> others = new ArrayList<>();
        synchronized (rooms) {
            List<Session> room = rooms.computeIfAbsent(sessionId, k -> new ArrayList<>());
            for (Session other : room) others.addAll(other.published);
            room.add(this);
            connected = true;
        }
        handler.post(() -> {
            if (listener == null) return;
            listener.onConnected(this);
            for (Stream stream : others) listener.onStreamReceived(this, stream);
        });
    }

    public void publish(PublisherKit publisher) {
        Stream stream = new Stream(this, publisher);
        publisher.stream = stream;
        for (Session other : others()) other.received(stream);
        synchronized (rooms) {
            published.add(stream);
        }
        handler.post(() -> {
            if (publisher.getPublisherListener() != null) publisher.getPublisherListener().onStreamCreated(publisher, stream);
        });
    }

    public void unpublish(PublisherKit publisher) {
        Stream stream = publisher.stream;
        if (stream == null) return;
        publisher.stream = null;
        synchronized (rooms) {
            published.remove(stream);
        }
        for (Session other : others()) other.dropped(stream);
        handler.post(() -> {
            if (publisher.getPublisherListener() != null) publisher.getPublisherListener().onStreamDestroyed(publisher, stream);
        });
    }

    public void subscribe(SubscriberKit subscriber) {
        subscribers.add(subscriber);
        subscriber.start();
    }

    public void unsubscribe(SubscriberKit subscriber) {
        subscribers.remove(subscriber);
        subscriber.stop();
    }

    public void disconnect() {
        for (Stream stream : new ArrayList<>(published)) unpublish(stream.publisher);
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) unsubscribe(subscriber);
        synchronized (rooms) {
            if (!connected) return;
            connected = false;
            rooms.get(sessionId).remove(this);
        }
        handler.post(() -> {
            if (listener != null) listener.onDisconnected(this);
        });
    }

    /**
     * Both methods are empty here, while in the real SDK pausing stops the video of the session's
     * publisher and subscribers until resume.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    private List<Session> others() {
        synchronized (rooms) {
            List<Session> others = new ArrayList<>(rooms.getOrDefault(sessionId, new ArrayList<>()));
            others.remove(this);
            return others;
        }
    }

    private void received(Stream stream) {
        handler.post(() -> {
            if (listener != null && connected) listener.onStreamReceived(this, stream);
        });
    }

    private void dropped(Stream stream) {
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            if (subscriber.getStream() == stream) unsubscribe(subscriber);
        }
        handler.post(() -> {
            if (listener != null) listener.onStreamDropped(this, stream);
        });
    }
}
