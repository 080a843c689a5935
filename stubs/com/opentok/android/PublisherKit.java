// Stand-in for the video-call SDK (its served build needs Android-only native libraries and its
// service cannot be reached): a plain stand-in. Sessions with the same session id meet in-process.
package com.opentok.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final GLSurfaceView view;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private PublisherListener listener;
    private volatile boolean publishVideo = true;
    private volatile boolean publishAudio = true;
    private int cameraIndex = 0;
    Stream stream;

    PublisherKit(Context context) {
        view = new GLSurfaceView(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    PublisherListener getPublisherListener() {
        return listener;
    }

    public View getView() {
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    /** Switches between the front (0) and back (1) camera. */
    public void cycleCamera() {
        cameraIndex = (cameraIndex + 1) % 2;
    }

    public int getCameraIndex() {
        return cameraIndex;
    }

    public Stream getStream() {
        return stream;
    }
}
