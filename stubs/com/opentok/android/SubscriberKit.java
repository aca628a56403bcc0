package com.opentok.android;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OpenTok Android SDK's SubscriberKit (see Session): the remote side of a call,
 * for one stream. Its view is a plain View; Session.subscribe reports onVideoDataReceived while the
 * stream lives and subscribeToVideo is on (the default).
 */
public class SubscriberKit {
    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final Context context;
    private final Stream stream;
    private View view;
    private boolean subscribeToVideo = true, subscribeToAudio = true;
    private final Map<String, String> styles = new HashMap<>();
    VideoListener videoListener;
    /** The session this is subscribed through; null when not subscribed. */
    Session session;

    SubscriberKit(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        if (view == null)
            view = new View(context);
        return view;
    }

    public void setStyle(String key, String value) {
        styles.put(key, value);
    }

    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public void destroy() {
        if (session != null)
            session.unsubscribe(this);
    }
}
