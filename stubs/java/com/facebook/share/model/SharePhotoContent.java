// Stand-in for the Facebook SDK's SharePhotoContent.
package com.facebook.share.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    @Override
    public List<Uri> getMediaUris() {
        List<Uri> uris = new ArrayList<Uri>();
        for (SharePhoto photo : photos) {
            uris.add(photo.getImageUrl());
        }
        return uris;
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<SharePhoto>();

        /**
         * A null list throws NullPointerException here, while the SDK's builder treats null as no
         * photos.
         */
        public Builder setPhotos(List<SharePhoto> photos) {
            this.photos.clear();
            this.photos.addAll(photos);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(photos);
        }
    }
}
