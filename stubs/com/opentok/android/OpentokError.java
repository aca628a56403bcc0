package com.opentok.android;

/**
 * Stand-in for the OpenTok Android SDK's OpentokError (see Session): what went wrong.
 */
public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
