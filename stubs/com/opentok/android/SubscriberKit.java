// Stand-in for the video-call SDK (its served build needs Android-only native libraries and its
// service cannot be reached): a plain stand-in. Sessions with the same session id meet in-process.
package com.opentok.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Receives one stream. While subscribed, its stats listeners get, once a second on the main
 * thread, byte and packet counts that grow with what the stream's publisher sends.
 */
public class SubscriberKit {
    /** What a publishing side sends each second. */
    static final long VIDEO_BYTES_PER_SECOND = 62_500;
    static final long VIDEO_PACKETS_PER_SECOND = 60;
    static final long AUDIO_BYTES_PER_SECOND = 5_000;
    static final long AUDIO_PACKETS_PER_SECOND = 50;

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public static class SubscriberAudioStats {
        public double timeStamp;
        public long audioBytesReceived;
        public long audioPacketsLost;
        public long audioPacketsReceived;
    }

    public static class SubscriberVideoStats {
        public double timeStamp;
        public long videoBytesReceived;
        public long videoPacketsLost;
        public long videoPacketsReceived;
    }

    private final Stream stream;
    private final GLSurfaceView view;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SubscriberListener listener;
    private AudioStatsListener audioStatsListener;
    private VideoStatsListener videoStatsListener;
    private final SubscriberAudioStats audioStats = new SubscriberAudioStats();
    private final SubscriberVideoStats videoStats = new SubscriberVideoStats();
    private boolean receiving;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!receiving) return;
            PublisherKit publisher = stream.publisher;
            boolean live = publisher.stream == stream;
            // The counts here are made up: a fixed amount is added each second while the publisher
            // is live and sending that media, and lost packets stay zero. The real SDK reports
            // measured network figures.
            long now = System.currentTimeMillis();
            if (live && publisher.getPublishAudio()) {
                audioStats.audioBytesReceived += AUDIO_BYTES_PER_SECOND;
                audioStats.audioPacketsReceived += AUDIO_PACKETS_PER_SECOND;
            }
            if (live && publisher.getPublishVideo()) {
                videoStats.videoBytesReceived += VIDEO_BYTES_PER_SECOND;
                videoStats.videoPacketsReceived += VIDEO_PACKETS_PER_SECOND;
            }
            audioStats.timeStamp = now;
            videoStats.timeStamp = now;
            if (audioStatsListener != null) audioStatsListener.onAudioStats(SubscriberKit.this, audioStats);
            if (videoStatsListener != null) videoStatsListener.onVideoStats(SubscriberKit.this, videoStats);
            handler.postDelayed(this, 1000);
        }
    };

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        // This view is never given a renderer, so it shows no video, unlike the real subscriber
        // view, which draws the stream.
        this.view = new GLSurfaceView(context);
    }

    void start() {
        receiving = true;
        handler.post(() -> {
            if (listener != null) listener.onConnected(this);
        });
        handler.postDelayed(tick, 1000);
    }

    void stop() {
        receiving = false;
        handler.removeCallbacks(tick);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        this.audioStatsListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        this.videoStatsListener = listener;
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }
}
