// Stand-in for the video-call SDK (its served build needs Android-only native libraries and its
// service cannot be reached): a plain stand-in. Sessions with the same session id meet in-process.
package com.opentok.android;

/**
 * What a publisher sends into its session.
 */
public class Stream {
    final PublisherKit publisher;
    final Session session;

    Stream(Session session, PublisherKit publisher) {
        this.session = session;
        this.publisher = publisher;
    }

    public boolean hasVideo() {
        return publisher.getPublishVideo();
    }

    public boolean hasAudio() {
        return publisher.getPublishAudio();
    }
}
