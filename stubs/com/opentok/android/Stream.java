package com.opentok.android;

/**
 * Stand-in for the OpenTok Android SDK's Stream (see Session): one publisher's stream, the same
 * object in every session that is told of it.
 */
public class Stream {
    private static int count;

    private final String streamId = "stream-" + (++count);
    /** False once its publisher stops publishing. */
    boolean live = true;

    Stream() {
    }

    public String getStreamId() {
        return streamId;
    }
}
