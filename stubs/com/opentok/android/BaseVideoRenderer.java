// Stand-in for the video-call SDK (its served build needs Android-only native libraries and its
// service cannot be reached): a plain stand-in. Sessions with the same session id meet in-process.
package com.opentok.android;

public class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private String scale = STYLE_VIDEO_FILL;

    public void setStyle(String key, String value) {
        if (STYLE_VIDEO_SCALE.equals(key)) {
            scale = value;
        }
    }

    public String getStyle() {
        return scale;
    }
}
