package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the OpenTok Android SDK's Session (the SDK is not served by any registry and its
 * media service cannot be reached). No media is carried. Sessions built with the same session id
 * in this process are peers: connect() reports onConnected and then the peers' streams
 * (onStreamReceived); publish() makes the publisher's stream (onStreamCreated) and reports it to
 * every connected peer; unpublish(), a publisher's destroy() or disconnect() ends it
 * (onStreamDestroyed, and onStreamDropped at the peers); subscribe() reports onVideoDataReceived
 * while the stream lives. Every callback is posted to the main looper, never called from inside
 * the call that caused it. The api key and the token are not checked.
 */
public class Session {
    /** Connected sessions by session id. */
    private static final Map<String, List<Session>> CONNECTED = new HashMap<>();

    private final String sessionId;
    private SessionListener listener;
    private boolean connecting, connected;
    private final List<PublisherKit> publishers = new ArrayList<>();
    /** Peer streams this session has been told of and not yet told dropped. */
    private final Set<Stream> receivedStreams = new HashSet<>();

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onError(Session session, OpentokError error);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);
    }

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
        if (connecting || connected)
            return;
        connecting = true;
        post(() -> {
            if (!connecting)
                return;
            connecting = false;
            connected = true;
            List<Session> sessions = CONNECTED.get(sessionId);
            if (sessions == null)
                CONNECTED.put(sessionId, sessions = new ArrayList<>());
            sessions.add(this);
            if (listener != null)
                listener.onConnected(this);
            for (Session peer : peers())
                for (PublisherKit publisher : new ArrayList<>(peer.publishers))
                    receive(publisher.stream);
        });
    }

    public void disconnect() {
        if (!connecting && !connected)
            return;
        for (PublisherKit publisher : new ArrayList<>(publishers))
            unpublish(publisher);
        connecting = false;
        connected = false;
        receivedStreams.clear();
        List<Session> sessions = CONNECTED.get(sessionId);
        if (sessions != null) {
            sessions.remove(this);
            if (sessions.isEmpty())
                CONNECTED.remove(sessionId);
        }
        post(() -> {
            if (listener != null)
                listener.onDisconnected(this);
        });
    }

    public void publish(PublisherKit publisher) {
        if (!connected) {
            post(() -> {
                if (publisher.listener != null)
                    publisher.listener.onError(publisher, new OpentokError("Session is not connected"));
            });
            return;
        }
        if (publisher.stream != null)
            return;
        Stream stream = new Stream();
        publisher.session = this;
        publisher.stream = stream;
        publishers.add(publisher);
        post(() -> {
            if (publisher.stream == stream && publisher.listener != null)
                publisher.listener.onStreamCreated(publisher, stream);
        });
        post(() -> {
            for (Session peer : peers())
                peer.receive(stream);
        });
    }

    public void unpublish(PublisherKit publisher) {
        if (publisher.session != this || publisher.stream == null)
            return;
        Stream stream = publisher.stream;
        stream.live = false;
        publisher.stream = null;
        publisher.session = null;
        publishers.remove(publisher);
        post(() -> {
            if (publisher.listener != null)
                publisher.listener.onStreamDestroyed(publisher, stream);
        });
        post(() -> {
            for (Session peer : peers())
                peer.drop(stream);
        });
    }

    public void subscribe(SubscriberKit subscriber) {
        subscriber.session = this;
        post(() -> {
            if (subscriber.session == this && connected && subscriber.getStream().live
                    && subscriber.getSubscribeToVideo() && subscriber.videoListener != null)
                subscriber.videoListener.onVideoDataReceived(subscriber);
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        if (subscriber.session == this)
            subscriber.session = null;
    }

    /** Nothing is paused here: no media runs. */
    public void onPause() {
    }

    public void onResume() {
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** The other connected sessions with this session id. */
    private List<Session> peers() {
        List<Session> peers = new ArrayList<>();
        List<Session> sessions = CONNECTED.get(sessionId);
        if (sessions != null) {
            for (Session session : sessions)
                if (session != this)
                    peers.add(session);
        }
        return peers;
    }

    private void receive(Stream stream) {
        if (!connected || stream == null || !stream.live || !receivedStreams.add(stream))
            return;
        if (listener != null)
            listener.onStreamReceived(this, stream);
    }

    private void drop(Stream stream) {
        if (receivedStreams.remove(stream) && listener != null)
            listener.onStreamDropped(this, stream);
    }
}
