// Stand-in for the video-call SDK (its served build needs Android-only native libraries and its
// service cannot be reached): a plain stand-in. Sessions with the same session id meet in-process.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    Publisher(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }
}
