package com.opentok.android;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OpenTok Android SDK's PublisherKit (see Session): the local side of a call. Its
 * view is a plain View (there is no camera); Session.publish makes its stream; destroy() stops
 * publishing. The audio and video switches are kept but carry nothing.
 */
public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final Context context;
    private View view;
    private boolean publishAudio = true, publishVideo = true;
    private final Map<String, String> styles = new HashMap<>();
    private final BaseVideoRenderer renderer = new BaseVideoRenderer() {
        @Override
        public void setStyle(String key, String value) {
            styles.put(key, value);
        }
    };
    PublisherListener listener;
    /** The session publishing this, and the stream it made; null when not publishing. */
    Session session;
    Stream stream;

    PublisherKit(Context context) {
        this.context = context;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public View getView() {
        if (view == null)
            view = new View(context);
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public void destroy() {
        if (session != null)
            session.unpublish(this);
    }
}
