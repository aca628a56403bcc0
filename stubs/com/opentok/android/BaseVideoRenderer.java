package com.opentok.android;

/**
 * Stand-in for the OpenTok Android SDK's BaseVideoRenderer (see Session): takes style settings;
 * nothing is drawn, since no video is carried.
 */
public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    public abstract void setStyle(String key, String value);
}
