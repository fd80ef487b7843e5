// Stand-in for the Facebook SDK's ShareVideoContent.
package com.facebook.share.model;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public final class ShareVideoContent extends ShareContent {
    private final ShareVideo video;

    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    /**
     * Not an SDK method; content built without a video throws NullPointerException here.
     */
    @Override
    public List<Uri> getMediaUris() {
        return Collections.singletonList(video.getLocalUrl());
    }

    public static final class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
