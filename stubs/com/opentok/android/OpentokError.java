// Stand-in for the video-call SDK (its served build needs Android-only native libraries and its
// service cannot be reached): a plain stand-in. Sessions with the same session id meet in-process.
package com.opentok.android;

public class OpentokError {
    private final String message;

    public OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
